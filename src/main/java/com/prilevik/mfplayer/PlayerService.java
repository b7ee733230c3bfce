/*
 * Runs music playback as a media browser service that owns one MediaPlayer together with a media
 * session, audio focus, a wake lock, a headset receiver and a playback notification. Commands come
 * from bound clients through PlayerBinder, from notification button intents through
 * onStartCommand, and from media key events through the session callback, and they all end in
 * playSong, playNext, playPrevious, pausePlayer, resume or stop. playSong reads the current song
 * from the playlist in PlayerConfig and prepares it asynchronously, and onPrepared then starts it
 * and posts the notification. A runnable fires every second and moves to the next track once the
 * configured number of seconds has played. State changes go to an optional UI Handler as message
 * codes, and setPlayerConfig must be called before any play method because they all read
 * playerConfig.
 */
package com.prilevik.mfplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.prilevik.mfplayer.broadcast.HeadsetBroadcast;
import com.prilevik.mfplayer.mediamanager.PlayerConfig;
import com.prilevik.mfplayer.mediamanager.Song;
import com.prilevik.mfplayer.misc.Constant;
import com.prilevik.mfplayer.misc.Tools;

import java.io.IOException;
import java.util.List;

public class PlayerService extends MediaBrowserServiceCompat
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnErrorListener,
                   MediaPlayer.OnCompletionListener,
                   AudioManager.OnAudioFocusChangeListener,
                   MediaPlayer.OnInfoListener  {

    /**
     * Actions that playbackAction puts on notification button PendingIntents and that
     * handleIncomingActions compares case-insensitively; ACTION_STOP is only matched on arrival,
     * since no button here creates it.
     */
    public static final String ACTION_PLAY     = "com.prilevik.mfplayer.ACTION_PLAY";
    public static final String ACTION_PAUSE    = "com.prilevik.mfplayer.ACTION_PAUSE";
    public static final String ACTION_STOP     = "com.prilevik.mfplayer.ACTION_STOP";
    public static final String ACTION_NEXT     = "com.prilevik.mfplayer.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.prilevik.mfplayer.ACTION_PREVIOUS";

    /**
     * Serves as both the id and the visible name of the channel made in createNotificationChannel,
     * and every NotificationCompat.Builder here posts to it.
     */
    private static final String CHANNEL_ID = "MYCHANNEL";
    /**
     * Used by notify and cancel on the pre-API 26 path, while the startForeground calls use id 1,
     * which stopForeground removes instead.
     */
    private static final int NOTIFICATION_ID = 101;

    /**
     * The same binder is returned from every onBind, and its getService hands clients this
     * instance so they can call the public methods directly.
     */
    private final IBinder        musicPlayerBinder = new PlayerBinder();
    /**
     * Created by initMusicPlayer in onCreate, or again on AUDIOFOCUS_GAIN if it is null, and
     * released in onDestroy.
     */
    private MediaPlayer          player;
    /**
     * Supplies the playlist, the continuous flag and the seconds to play per track; it stays null
     * until a client calls setPlayerConfig.
     */
    private PlayerConfig         playerConfig;
    public boolean               isPictureDisplayed = false;
    /**
     * Receives the Constant.WHAT_UI_* codes; while it is null, sendUiHandlerMessage drops them.
     */
    private Handler              uiHandler;
    private MediaSessionCompat   mediaSessionCompat;
    /**
     * Bound to the thread that runs onCreate; it reposts nextTrackRunnable every second until
     * onDestroy removes it.
     */
    private Handler              nextTrackHandler;
    AudioManager                 audioManager;
    PowerManager                 mgr;
    /**
     * Partial wake lock taken with a 10-minute timeout in onCreate, so it may already be released
     * by the time onDestroy runs.
     */
    PowerManager.WakeLock        wakeLock;
    HeadsetBroadcast             headsetReceiver;

    /**
     * Duration in milliseconds of the prepared track, set in onPrepared.
     */
    int currentTrackMax;
    /**
     * Position in milliseconds, refreshed only when updateTrackPositions is called.
     */
    int currentTrackPosition;
    /**
     * Holds Constant.PLAYER_PLAYING, PLAYER_PAUSED or PLAYER_STOPPED; playSong sets PLAYING as
     * soon as prepareAsync is called, before onPrepared actually starts the sound.
     */
    int playerState;
    /**
     * Counts failures in one chain of recursive playSong calls; each catch resets it to 0 after
     * its recursive call returns. Example with 3 unreadable tracks: 1 < 3 goes next, 2 < 3 goes
     * next, 3 < 3 stops, and then each level sets it back to 0.
     */
    private int unreadableTracks;

    /**
     * Utile pour passer une nouvelle configuration de lecture à notre service
     * @param playerConfig playerConfig
     */
    public void setPlayerConfig(PlayerConfig playerConfig) { this.playerConfig = playerConfig; }
    public PlayerConfig getPlayerConfig() { return playerConfig; }

    /**
     * These return cached fields, so the position is only as recent as the last
     * updateTrackPositions call.
     */
    public int getPlayerState()        { return playerState; }
    public int getCurrentPosition()    { return currentTrackPosition; }
    public int getCurrentDuration()    { return currentTrackMax; }

    /**
     * Replaces any earlier handler, so only the last client to call this gets the messages.
     */
    public void setUiHandler(Handler handler){ this.uiHandler = handler; }

    /**
     * Gives clients in the same process the service object itself instead of a message-based
     * interface.
     */
    class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

    //region Master override
    @Override
    public void onCreate() {
       super.onCreate();
       Tools.Log("onCreate", this, Log.INFO);

       // Init: WakeLock//WakeUp
       mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
       // getSystemService may return null, in which case wakeLock stays null, and onDestroy checks
       // for that.
       if ( mgr != null) {
           wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:MyWakeLock");
           // The timeout lets the lock end by itself after 10 minutes even if onDestroy never
           // runs.
           wakeLock.acquire(10* 60 * 1000L /*10 minute*/);
       }

       // Init manager audio
       audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

       // Brancher un casque ou autres..
       IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
       // Registered here and unregistered in onDestroy, so both calls must stay paired.
       headsetReceiver = new HeadsetBroadcast(this);
       registerReceiver(headsetReceiver, filter);

       // Init media
       // stopSelf only requests the stop, so the rest of onCreate still runs and the player,
       // session and channel are still created.
       if (!isAudioFocusGained()) { this.stopSelf(); }
       // The channel must exist before the notification built below uses CHANNEL_ID, and the
       // session must exist before playSong calls UpdateMetadata.
       initMusicPlayer();
       initMediaSession();
       createNotificationChannel();

       // API 26 et plus
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           // This placeholder is posted by startForeground and removed at once by
           // stopForeground(true), which leaves the service in the background until
           // setNotification brings up the real notification.
           Notification notification =
                   new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                           .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                           .setContentText("MF Player")
                           .setSmallIcon(android.R.drawable.ic_media_play)
                           .setShowWhen(false)
                           .setOngoing(true)
                           .setDefaults(0)
                           .build();

           startForeground(1, notification);
           stopForeground(true);
       }
       // The first track check runs one second after creation, and the runnable reposts itself
       // after that.
       nextTrackHandler = new Handler();
       nextTrackHandler.postDelayed(nextTrackRunnable, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Tools.Log("onStartCommand", this, Log.INFO);
        // handleIntent passes ACTION_MEDIA_BUTTON intents to the session, which leads to
        // onMediaButtonEvent; those intents then match no action in handleIncomingActions.
        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);
        handleIncomingActions(intent);
        // START_STICKY lets the system recreate the service after it is killed and pass a null
        // intent, which handleIncomingActions ignores.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Tools.Log("onDestroy", this, Log.INFO);
        // The field is not set to null after release, so nothing may use player after onDestroy.
        if(player != null){
            player.stop();
            player.release();
        }
        removeAudioFocus();
        removeNotification();
        mediaSessionCompat.release();
        unregisterReceiver(headsetReceiver);
        stopForeground(true);
        // Le wakelock peut déjà être libéré par son délai d'expiration
        if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release(); }
        // Without this removal the runnable would keep calling checkNextTrack on the released
        // player every second.
        if(nextTrackHandler !=null) { nextTrackHandler.removeCallbacks(nextTrackRunnable); }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Tools.Log("onBind", this, Log.INFO);
        return musicPlayerBinder;
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Only this app's own package gets a browse root; any other caller gets null and cannot
        // connect.
        if(TextUtils.equals(clientPackageName, getPackageName()))
            return new BrowserRoot(getString(R.string.app_name), null);
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // There is no browsable content, so every parent id gets a null result.
        result.sendResult(null);
    }

    @Override
    public boolean onUnbind(Intent intent){
        Tools.Log("onUnbind", this, Log.INFO);
        // Returning false means later binds do not get onRebind.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Tools.Log("MediaPlayer - onCompletion", this, Log.INFO);
        // A completion that comes while the position reads 0 does not move to the next track.
        if(player.getCurrentPosition()>0) { playNext(); }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Tools.Log("MediaPlayer - onError", this, Log.INFO);
        Toast.makeText(this, getResources().getString(R.string.txt_track_unread), Toast.LENGTH_SHORT).show();
        switch (what){
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Tools.Log("MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra, this, Log.INFO);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Tools.Log("MEDIA ERROR SERVER DIED " + extra, this, Log.INFO);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Tools.Log("MEDIA ERROR UNKNOWN " + extra, this, Log.INFO);
                break;
            default:
                break;
        }

        // Dernière piste ?
        if(playerConfig.getPlaylist().getCurrentIndex() < (playerConfig.getPlaylist().count() - 1))
            playNext();
        else
            stop();

        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Tools.Log("onAudioFocusChange", this, Log.INFO);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // When the player is null it is recreated here, and the volume is then reset to
                // full in both cases. Only a paused player resumes; a stopped one stays stopped.
                if (player == null) { initMusicPlayer(); }
                else if (!player.isPlaying() && playerState == Constant.PLAYER_PAUSED) { resume(); }
                player.setVolume(1.0f, 1.0f);
                break;

            // A permanent loss stops playback, and stop also abandons focus.
            case AudioManager.AUDIOFOCUS_LOSS:
                if (player.isPlaying()) stop();
                break;

            // A paused state lets a later AUDIOFOCUS_GAIN resume playback.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.isPlaying()) pausePlayer();
                break;

            // Ducking drops the volume to 10%, and AUDIOFOCUS_GAIN sets it back to full.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player.isPlaying()) player.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Media file: READY
        player.start();
        // Reads the field rather than the parameter; both are the same instance because the
        // listener was set on the field's player.
        currentTrackMax = this.player.getDuration();
        // Built only now so the notification shows the song whose playback has just started.
        setNotification();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Tools.Log("MediaPlayer - onInfo", this, Log.INFO);
        return false;
    }
    //endregion

    //region Methods
    public void playSong() {
        Tools.Log("playSong", this, Log.INFO);
        // reset returns the player to idle, which is needed before setDataSource can take a new
        // source.
        player.reset();
        // stop() abandons the audio focus, so it is asked for again when playback starts anew.
        if (playerState == Constant.PLAYER_STOPPED) isAudioFocusGained();
        // The playlist must have a current entry here, or the call chain fails.
        Song media = playerConfig.getPlaylist().getCurrent().getSong();

        // Récupérer le cover depuis le fichier audio
        UpdateMetadata(media);

        String trackUri = "file:///" + media.getPath();
        Uri audioUri = Uri.parse(trackUri);

        Tools.Log("Playing track uri = " + audioUri, this, Log.INFO);
        try {
            player.setDataSource(getApplicationContext(), audioUri);
            // prepareAsync returns at once; onPrepared or onError continues the flow later.
            player.prepareAsync();
            playerState = Constant.PLAYER_PLAYING;
            // The UI is told about the new song before playback has actually started.
            sendUiHandlerMessage(Constant.WHAT_UI_UPDATE_SONG_ID);
        } catch (IOException e) {
            e.printStackTrace();
            // A track that cannot be opened is skipped by moving to the next one, which may reach
            // the end of the playlist and stop. After a whole round of such tracks it stops too,
            // so continuous mode does not wrap around them forever.
            if (++unreadableTracks < playerConfig.getPlaylist().count()) playNext();
            else stop();
            unreadableTracks = 0;
        }
    }

    /**
     * At index 0 nothing happens; unlike playNext in continuous mode, there is no wrap-around.
     */
    public void playPrevious(){
        Tools.Log("playPrevious", this, Log.INFO);
        if(playerConfig.getPlaylist().getCurrentIndex() > 0 ){
            playerConfig.getPlaylist().setCurrentIndex(playerConfig.getPlaylist().getCurrentIndex() - 1);
            playSong();
        }
    }

    /**
     * Example with 3 tracks at index 2: in continuous mode the index goes to 0 and plays again;
     * otherwise playback stops and nothing more is played.
     */
    public void playNext(){
        Tools.Log("playNext", this, Log.INFO);
        if(playerConfig.getPlaylist().getCurrentIndex() < (playerConfig.getPlaylist().count() - 1))
            playerConfig.getPlaylist().setCurrentIndex(playerConfig.getPlaylist().getCurrentIndex() + 1);
        else {
            if(playerConfig.isContinuous())
                playerConfig.getPlaylist().setCurrentIndex(0);
            else{
                // stop() is called only while playing, but the state becomes STOPPED in either
                // case, so a paused player reaching the end is marked stopped.
                if(playerState == Constant.PLAYER_PLAYING) stop();
                playerState = Constant.PLAYER_STOPPED;
                return;
            }
        }
        playSong();
    }

    public void pausePlayer(){
        Tools.Log("pausePlayer", this, Log.INFO);
        // The notification is rebuilt so its play/pause button and icons swap.
        player.pause();
        playerState = Constant.PLAYER_PAUSED;
        setNotification();
        sendUiHandlerMessage(Constant.WHAT_UI_STATE_CHANGED);
    }

    public void resume(){
        Tools.Log("resume", this, Log.INFO);
        // Continues from the paused position without asking for audio focus again.
        player.start();
        playerState = Constant.PLAYER_PLAYING;
        setNotification();
        sendUiHandlerMessage(Constant.WHAT_UI_STATE_CHANGED);
    }

    public void stop(){
        Tools.Log("stop", this, Log.INFO);
        // While paused, MediaPlayer is left paused until the next reset in playSong.
        if(playerState == Constant.PLAYER_PLAYING) player.stop();
        playerState = Constant.PLAYER_STOPPED;
        // stopForeground clears the API 26+ foreground notification, and removeNotification
        // cancels the notification posted by notify.
        stopForeground(true);
        removeNotification();
        sendUiHandlerMessage(Constant.WHAT_UI_STATE_CHANGED);
        // Abandons the focus, so a later AUDIOFOCUS_GAIN does not arrive until playSong requests
        // focus again.
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Takes a position in milliseconds and is meant for a prepared player.
     */
    public void seek(int posn){
        player.seekTo(posn);
    }

    /**
     * Every listener points to this service, so prepare, completion, error and info events land in
     * the overrides above.
     */
    public void initMusicPlayer(){
        Tools.Log("Initialize media player", this, Log.INFO);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        // Sends output to the music stream, the same stream that isAudioFocusGained asks focus
        // for.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.reset();
    }

    private void initMediaSession() {
        Tools.Log("initMediaSession", this, Log.INFO);
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "Tag", mediaButtonReceiver, null);
        mediaSessionCompat.setCallback(mediaSessionCallback);
        mediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSessionCompat.setActive(true);

        // Advertises only play/pause and skip-to-next to media controllers.
        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT).build();
        mediaSessionCompat.setPlaybackState(playbackStateCompat);

        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setClass(this, MediaButtonReceiver.class);
        // Media button broadcasts go to MediaButtonReceiver, which sends them to this service's
        // onStartCommand.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        mediaSessionCompat.setMediaButtonReceiver(pendingIntent);
        // Publishing the token lets MediaBrowserCompat clients connect to this session.
        setSessionToken(mediaSessionCompat.getSessionToken());
    }

    /**
     * Called before each track's data source is set, so controllers see the new song's metadata.
     */
    private void UpdateMetadata(Song media) {
        Tools.Log("UpdateMetadata", this, Log.INFO);
        Bitmap cover = Tools.getAlbumArt2(media.getPath(),getApplicationContext());
        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder();
        // The display icon and art use the bundled icon; only the album art comes from the audio
        // file.
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, BitmapFactory.decodeResource(getResources(), R.drawable.ic_music_icon));
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
        metadata.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.ic_music_icon));
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, media.getArtist());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_TITLE, media.getTitle());
        metadata.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, media.getAlbum());
        mediaSessionCompat.setMetadata(metadata.build());
    }

    // region Methodes Privées
    /**
     * Prendre posession du service audio si disponible
     */
    private boolean isAudioFocusGained() {
        // With no AudioManager, result stays 0, which does not equal AUDIOFOCUS_REQUEST_GRANTED,
        // so this returns false.
        Tools.Log("isAudioFocusGained", this, Log.INFO);
        int result = 0;
        if(audioManager != null)
            result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Libérer l'audio focus
     */
    private void removeAudioFocus() {
        // Called from onDestroy; stop abandons focus the same way on its own.
        Tools.Log("removeAudioFocus", this, Log.INFO);
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Only API 26 and later have channels; on earlier versions this does nothing.
     */
    private void createNotificationChannel() {
        Tools.Log("createNotificationChannel", this, Log.INFO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = CHANNEL_ID;
            String description = "My channel";
            // Low importance posts without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) { notificationManager.createNotificationChannel(channel); }
        }
    }

    /** En fct, paramètre, retourne la notification avec les varables correspondante **/
    private Notification getNotification(){
        Intent intent = new Intent(this, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(intent);
        // Tapping the notification opens MainActivity with its parent stack rebuilt.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pendingIntentPlayPause = null;
        int iconID = android.R.drawable.ic_media_play;
        int iconPause = android.R.drawable.ic_media_pause;

        // While playing, the middle button sends pause and the small icon is the play icon; while
        // paused both are swapped; in any other state the small icon is 0 and the button has no
        // PendingIntent.
        if (playerState == Constant.PLAYER_PLAYING) {
            pendingIntentPlayPause = playbackAction(1);
        } else if (playerState == Constant.PLAYER_PAUSED) {
            pendingIntentPlayPause = playbackAction(0);
            iconID = android.R.drawable.ic_media_pause;
            iconPause = android.R.drawable.ic_media_play;
        } else {
            iconID = 0;
        }
        // The cover is read from the file again each time a notification is built.
        Song media = playerConfig.getPlaylist().getCurrent().getSong();
        Bitmap cover = Tools.getAlbumArt2(media.getPath(),getApplicationContext());

        // The compact view shows indices 1 and 2 in addAction order, which are pause and next.
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(1, 2)
                        .setMediaSession(mediaSessionCompat.getSessionToken()))
                .setContentText(media.getTitle())
                .setContentTitle(media.getArtist())
                .setSmallIcon(iconID)
                .setLargeIcon(cover)
                .setContentIntent(pendingIntent)
                .setShowWhen(false)
                .setOngoing(true)
                .setDefaults(0)
                .addAction(android.R.drawable.ic_media_previous, "previous", playbackAction(3))
                .addAction(iconPause, "pause", pendingIntentPlayPause)
                .addAction(android.R.drawable.ic_media_next, "next", playbackAction(2))
                .build();
    }

    /** Notification **/
    private void setNotification() {
        // Called from onPrepared, pausePlayer and resume, so the notification follows every state
        // change.
        Tools.Log("setNotification", this, Log.INFO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeated startForeground calls with id 1 replace the foreground notification in
            // place.
            startForeground(1, getNotification());
        }
        else  // Pre Api 26
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, getNotification());
    }

    /**
     * Cancels only NOTIFICATION_ID, the notification posted on the pre-API 26 path.
     */
    private void removeNotification() {
        Tools.Log("removeNotification", this, Log.INFO);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
    }

    /**
     * actionNumber is also the request code, so each of 0 to 3 gets its own PendingIntent instead
     * of sharing one.
     */
    private PendingIntent playbackAction(int actionNumber) {
        Tools.Log("playbackAction", this, Log.INFO);
        Intent playbackAction = new Intent(this, PlayerService.class);
        switch (actionNumber) {
            case 0: // play
                playbackAction.setAction(ACTION_PLAY);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);

            case 1: // pause
                playbackAction.setAction(ACTION_PAUSE);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);

            case 2: // next track
                playbackAction.setAction(ACTION_NEXT);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);

            case 3: // previous track
                playbackAction.setAction(ACTION_PREVIOUS);
                return PendingIntent.getService(this, actionNumber, playbackAction, 0);

            default:
                break;
        }
        // Any other number returns null, which gives a button with no action.
        return null;
    }

    /** Réagir aux évenements de la barre des notifications **/
    private void handleIncomingActions(Intent playbackAction) {
        Tools.Log("handleIncomingActions", this, Log.INFO);

        // After a sticky restart the intent is null, and this check skips it.
        if (playbackAction == null || playbackAction.getAction() == null) return;
        String actionString = playbackAction.getAction();
        if (actionString.equalsIgnoreCase(ACTION_PLAY)) { resume(); }
        else if (actionString.equalsIgnoreCase(ACTION_PAUSE)) { pausePlayer(); }
        else if (actionString.equalsIgnoreCase(ACTION_NEXT)) { playNext(); }
        else if (actionString.equalsIgnoreCase(ACTION_PREVIOUS)) { playPrevious(); }
        else if (actionString.equalsIgnoreCase(ACTION_STOP)) { stop(); }
    }

    /** Classe anynome pour agir lorsqu'une touche du bouton des media est détectée ... **/
    private MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {

        // onPlay, onPause and onSkipToNext only log; media keys are handled in onMediaButtonEvent.
        @Override
        public void onPlay() {
            super.onPlay();
            Tools.Log(" MediaSessionCompat - onPlay", this, Log.INFO);
        }

        @Override
        public void onPause() {
            super.onPause();
            Tools.Log("MediaSessionCompat - onPause", this, Log.INFO);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            Tools.Log("MediaSessionCompat - onSkipToNext", this, Log.INFO);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            Tools.Log("MediaSessionCompat - onMediaButtonEvent", this, Log.INFO);
            KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if(event != null) Tools.Log("onMediaButtonEvent " + event.toString(), this, Log.INFO);
            // If the extra is missing, both switches get 0: ACTION_DOWN is 0, so the inner switch
            // runs with key code 0, which matches no case.
            switch (event != null ? event.getAction() : 0){
                // Only key-down acts, so one press triggers once and the release does nothing.
                case KeyEvent.ACTION_DOWN:
                    switch (event != null ? event.getKeyCode() : 0) {
                        // PLAY BUTTON
                        case KeyEvent.KEYCODE_MEDIA_PLAY : { if (playerState == Constant.PLAYER_PAUSED) resume(); }
                            break;

                        // PAUSE BUTTON
                        case KeyEvent.KEYCODE_MEDIA_PAUSE : { if (playerState == Constant.PLAYER_PLAYING) pausePlayer(); }
                            break;

                        // PLAY/PAUSE BUTTON, OR A HEADSET'S SINGLE BUTTON
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE :
                        // A headset's single button toggles the same way as play/pause; when
                        // stopped, neither branch runs.
                        case KeyEvent.KEYCODE_HEADSETHOOK : {
                            if (playerState == Constant.PLAYER_PLAYING) pausePlayer();
                            else if (playerState == Constant.PLAYER_PAUSED) resume();
                        }
                            break;

                        // PREVIOUS BUTTON
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS : { playPrevious(); }
                            break;

                        // NEXT BUTTON
                        case KeyEvent.KEYCODE_MEDIA_NEXT : { playNext(); }
                            break;

                        // STOP BUTTON
                        case KeyEvent.KEYCODE_MEDIA_STOP : { stop(); }
                            break;
                        default:
                            break;
                    }
                default:
                    break;
            }
            // Returning true marks every media button intent as handled, so the session does not
            // fall back to onPlay or onPause.
            return true;
        }
    };
    //endregion
    //endregion

    /** Les phases suivantes sont géré par le handler, le service ne connait pas l'UI **/
    /** Threads // HANDLER **/
    private Runnable nextTrackRunnable = new Runnable() {
        @Override
        public void run() {
            checkNextTrack();
            // Reposting from inside run keeps the one-second loop going until onDestroy removes
            // it.
            nextTrackHandler.postDelayed(this,1000);
        }
    };

    /**
     * Uses integer seconds: with 30 seconds to play, 29999 ms gives 29, which is not above 29, and
     * 30000 ms gives 30, so it moves to the next track.
     */
    public void checkNextTrack(){
        if ((player != null) && (playerState == Constant.PLAYER_PLAYING))
            if(player.getCurrentPosition()/1000 > playerConfig.getNbSecToPlay() - 1)
                playNext();
    }

    public void updateTrackPositions() {
        // getCurrentPosition can throw in some player states; the field then keeps its old value.
        try { currentTrackPosition = player.getCurrentPosition(); }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The message carries only the code as what and is handled on the handler's own thread.
     */
    private void sendUiHandlerMessage(int actionCode){
        Tools.Log("sendUiHandlerMessage", this, Log.INFO);
        if(uiHandler != null) {
            Message message = uiHandler.obtainMessage(actionCode);
            uiHandler.sendMessage(message);
        }
    }
}
