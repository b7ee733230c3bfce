/*
 * Drives PlayerService through inputs that bypass MainActivity's views: notification actions,
 * media buttons, audio focus changes, the headset broadcast, the player's completion and error
 * events, and the media browser root. Intents are passed to onStartCommand directly, because
 * Robolectric only records a started service and does not deliver the intent to it. Two nested
 * shadows carry a media controller's button event on to the session's callback. Rules that depend
 * on time are checked by advancing the main looper's clock with idleFor.
 */
package com.prilevik.mfplayer;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.prilevik.mfplayer.misc.Constant;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that the service takes from outside the screen, and the track rules they rest on. */
public class PlayerServiceTest extends AppHarness {

    private void send(Notification.Action action) {
        // Unwraps the notification action's PendingIntent into its saved intent and hands it to
        // the service, with flags 0 and start id 1.
        service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
        idle();
    }

    @Test
    public void notificationActionsDriveThePlayer() throws Exception {
        startWith(2);
        playRow(0);
        // Each action is read from the latest foreground notification. The test relies on this
        // order: action 1 toggles play and pause, action 2 goes to the next song and action 0 to
        // the previous one.
        send(shadowOf(service).getLastForegroundNotification().actions[1]);
        assertEquals(Constant.PLAYER_PAUSED, service.getPlayerState());
        send(shadowOf(service).getLastForegroundNotification().actions[1]);
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        send(shadowOf(service).getLastForegroundNotification().actions[2]);
        assertEquals(1, current());
        send(shadowOf(service).getLastForegroundNotification().actions[0]);
        assertEquals(0, current());
        service.onStartCommand(new Intent(PlayerService.ACTION_STOP), 0, 1);
        // No idle comes before this check, so the stop must take effect within onStartCommand
        // itself.
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
    }

    /** Android's part that Robolectric lacks: a session controller's media button reaches the session's callback. */
    @Implements(MediaSession.class)
    public static class RoutedSession extends ShadowMediaSession {
        /**
         * A static map, so the controller shadow can find the callback that the session shadow
         * stored, using the session token they share.
         */
        static final Map<MediaSession.Token, MediaSession.Callback> callbacks = new HashMap<>();
        @RealObject MediaSession session;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            callbacks.put(session.getSessionToken(), callback);
        }
    }

    @Implements(MediaController.class)
    public static class RoutedController extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Wraps the key in the ACTION_MEDIA_BUTTON intent that Android would deliver and calls
            // the session callback's onMediaButtonEvent; a token with no stored callback ends in a
            // NullPointerException.
            return RoutedSession.callbacks.get(controller.getSessionToken()).onMediaButtonEvent(
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event));
        }
    }

    private void press(int keyCode) {
        // Clearing first makes getNextStartedService return the start caused by this press, not
        // the one recorded when the app started.
        shadowOf(app).clearStartedServices();
        new MediaButtonReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // Hands the receiver's service start to the service, as Android would; the shadows above
        // carry the key on to the session callback.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        idle();
    }

    @Test
    @Config(shadows = {RoutedSession.class, RoutedController.class})
    public void mediaButtonsDriveThePlayer() throws Exception {
        startWith(2);
        playRow(0);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(Constant.PLAYER_PAUSED, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, current());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, current());
        // The headset hook toggles, so it pauses while playing; PLAY_PAUSE then resumes.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertEquals(Constant.PLAYER_PAUSED, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
    }

    @Test
    public void audioFocusChangesPauseDuckResumeAndStop() throws Exception {
        startWith(1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener comes from the focus request the service made before this point.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Gaining focus while stopped must not start playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
        playRow(0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(Constant.PLAYER_PAUSED, service.getPlayerState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.1, and the next gain restores it to 1.0.
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
        Object abandoned = shadowOf(audio).getLastAudioFocusRequest();
        playRow(0);
        // After a permanent loss, the next play makes a new focus request, not the one that was
        // given up.
        assertNotSame(abandoned, shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void unpluggedHeadsetPauses() throws Exception {
        startWith(1);
        playRow(0);
        // Sent as a real broadcast with state 0, which marks an unplug, so the receiver registered
        // by the app gets it as it would on a device.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(Constant.PLAYER_PAUSED, service.getPlayerState());
    }

    @Test
    public void trackEndPlaysNextAndTheLastStops() throws Exception {
        startWith(2);
        playRow(0);
        // Each song lasts 10000 ms, so 10500 ms passes the end of the first and completion moves
        // playback to index 1; a second 10500 ms ends the last song, and without continuous mode
        // playback stops.
        idleFor(10500);
        assertEquals(1, current());
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        idleFor(10500);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
    }

    @Test
    public void unreadableTrackIsToldThenSkippedOrStops() throws Exception {
        start();
        String bad = file("bad.mp3", "Bad", "X", 10000);
        // The bad file errors 500 ms into playback, so one second of idling is enough for the
        // error to fire.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///" + bad)))
                .scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The list is bad, good, bad: the error on row 0 shows the unreadable-track toast and
        // skips to the good song at index 1.
        add(bad, file("good.mp3", "Good", "X", 10000), bad);
        playRow(0);
        idleFor(1000);
        assertEquals(app.getString(R.string.txt_track_unread), ShadowToast.getTextOfLatestToast());
        assertEquals(1, current());
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        // The bad song at the end has nothing after it, so its error stops playback.
        playRow(2);
        idleFor(1000);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());

        menu(R.id.action_clear);
        click(R.id.tButtonReplay);
        String lost = file("lost.mp3", "Lost", "X", 10000);
        // With continuous mode on, both entries are lost.mp3, whose data source throws
        // IOException; the service must end stopped, at once and without idling, instead of trying
        // entry after entry.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse("file:///" + lost)), new IOException());
        add(lost, lost);
        playRow(1);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
    }

    @Test
    public void browserRootIsForThisPackageOnly() {
        start();
        assertEquals(app.getString(R.string.app_name), service.onGetRoot(app.getPackageName(), 0, null).getRootId());
        // Another package gets null, which refuses its media browser connection.
        assertNull(service.onGetRoot("com.example.other", 0, null));
    }

    @Test
    public void previousAtFirstAndNextAtLastStayUnlessContinuous() throws Exception {
        startWith(2);
        playRow(0);
        // Previous at the first song keeps index 0 and keeps playing; Next at the last song
        // without continuous mode stops and leaves the index at 1.
        service.playPrevious();
        assertEquals(0, current());
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        service.playNext();
        service.playNext();
        assertEquals(1, current());
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
    }

    @Test
    public void playLengthMovesOnOnlyWhenEnabled() throws Exception {
        startWith(2);
        // With a 3-second play length, playback is still on index 0 at 2000 ms and has moved to
        // index 1 by 4000 ms.
        service.getPlayerConfig().setNbSecToPlay(3);
        playRow(0);
        idleFor(2000);
        assertEquals(0, current());
        idleFor(2000);
        assertEquals(1, current());

        // A value above MAX_NB_SECONDS disables the play length, so 6000 ms later the same song is
        // still playing.
        service.getPlayerConfig().setNbSecToPlay(Constant.MAX_NB_SECONDS + 3);
        idleFor(6000);
        assertEquals(1, current());
        assertTrue(player.isPlaying());
    }
}
