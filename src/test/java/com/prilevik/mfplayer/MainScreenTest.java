/*
 * Each test starts the app through AppHarness, acts only through views, menu items and lifecycle
 * calls, then checks the service's state, the shadow player and what the screen shows. Songs come
 * from startWith or from add with file, so their titles, artists and 10-second lengths are known
 * in advance. Many tests run a chain of steps in which each click depends on the state the
 * previous step left behind.
 */
package com.prilevik.mfplayer;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prilevik.mfplayer.misc.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that start on MainActivity's screen and menu. */
public class MainScreenTest extends AppHarness {

    @Test
    public void startShowsTitleBindsServiceAndAsksForRights() {
        start();
        assertEquals("MF Player 2.2", activity.getSupportActionBar().getTitle());
        assertSame(service, activity.getPlayerService());
        // The service is expected to be started, not only bound.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));

        // Answers the permission request with every right denied; the activity must then show the
        // toast about missing phone rights.
        activity.onRequestPermissionsResult(3, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.txt_no_phone_rights), ShadowToast.getTextOfLatestToast());

        // A rotation before Android P saves the state before onStop; the new screen binds again.
        Bundle saved = new Bundle();
        // The old screen is torn down with its saved state, and a new one is built from that
        // bundle; the new screen must bind to the same service again.
        controller.pause().saveInstanceState(saved).stop().destroy();
        activity = Robolectric.buildActivity(MainActivity.class).create(saved).start().restoreInstanceState(saved).resume().get();
        idle();
        assertSame(service, activity.getPlayerService());
    }

    @Test
    public void tappedRowPlaysAndIsHighlighted() throws Exception {
        startWith(3);
        playRow(1);
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        assertTrue(player.isPlaying());
        assertEquals("Title 1", text(R.id.tvTitle));
        assertEquals("Artist 1", text(R.id.tvArtist));
        // The position label counts from one, so index 1 of 3 shows "2/3".
        assertEquals("2/3", text(R.id.tvPosition));
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        assertTrue(((ImageView) activity.findViewById(R.id.imgvAlbumArt)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void playPauseToggleCoversEveryState() throws Exception {
        start();
        ToggleButton toggle = activity.findViewById(R.id.playPauseButton);
        // With an empty playlist a press leaves the toggle unchecked, because there is nothing to
        // play.
        click(R.id.playPauseButton);
        assertFalse(toggle.isChecked());

        add(file("a.mp3", "A", "B", 10000), file("b.mp3", "C", "D", 10000));
        // From the stopped state, the first press starts at index 0; the next two presses pause
        // and then resume.
        click(R.id.playPauseButton);
        assertEquals(0, current());
        assertTrue(player.isPlaying());
        click(R.id.playPauseButton);
        assertEquals(Constant.PLAYER_PAUSED, service.getPlayerState());
        assertFalse(player.isPlaying());
        click(R.id.playPauseButton);
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        assertTrue(player.isPlaying());
    }

    @Test
    public void nextAndPreviousOnlyWhilePlaying() throws Exception {
        startWith(2);
        // Next does nothing while stopped.
        click(R.id.buttonNext);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
        playRow(0);
        click(R.id.buttonNext);
        assertEquals(1, current());
        assertEquals("Title 1", text(R.id.tvTitle));
        click(R.id.buttonPrev);
        assertEquals(0, current());
        // Once paused, Next is ignored and the index stays at 0.
        click(R.id.playPauseButton);
        click(R.id.buttonNext);
        assertEquals(0, current());
    }

    @Test
    public void repeatButtonFlipsContinuousMode() throws Exception {
        startWith(2);
        click(R.id.tButtonReplay);
        assertTrue(service.getPlayerConfig().isContinuous());
        playRow(1);
        // In continuous mode, Next on the last of two songs wraps to index 0 and keeps playing.
        click(R.id.buttonNext);
        assertEquals(0, current());
        assertEquals(Constant.PLAYER_PLAYING, service.getPlayerState());
        click(R.id.tButtonReplay);
        assertFalse(service.getPlayerConfig().isContinuous());
    }

    @Test
    public void positionIsShownBlinksWhenPausedAndSeeks() throws Exception {
        startWith(1);
        row(0).performClick();
        idleFor(2600);
        // 2600 ms of playback is shown as 00:02, because partial seconds are dropped.
        assertEquals("00:02", text(R.id.musicCurrentLoc));
        assertEquals("00:10", text(R.id.musicDuration));
        SeekBar bar = activity.findViewById(R.id.musicSeekBar);
        // The seek bar's range is the track length in milliseconds.
        assertEquals(10000, bar.getMax());

        // A user move to 7000 ms seeks the player; after another 500 ms, at 7500 ms, the label
        // reads 00:07.
        activity.onProgressChanged(bar, 7000, true);
        idleFor(500);
        assertEquals("00:07", text(R.id.musicCurrentLoc));

        click(R.id.playPauseButton);
        idleFor(1000);
        // While paused the position label blinks; the test expects it to be hidden 1000 ms after
        // the pause.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.musicCurrentLoc).getVisibility());

        click(R.id.playPauseButton);
        menu(R.id.action_clear);
        idleFor(500);
        // After Clear the position label returns to 00:00.
        assertEquals("00:00", text(R.id.musicCurrentLoc));
    }

    @Test
    public void sortKeepsThePlayingOrPausedSongCurrent() throws Exception {
        start();
        // Titles and paths are deliberately out of step: c.mp3 is Alpha, a.mp3 is Charlie and
        // b.mp3 is Bravo, so the two sorts give different orders.
        add(file("c.mp3", "Alpha", "X", 10000), file("a.mp3", "Charlie", "X", 10000), file("b.mp3", "Bravo", "X", 10000));
        playRow(0);
        // Sorting by path gives a, b, c, which is Charlie, Bravo, Alpha, so the playing Alpha
        // moves to index 2 and the label shows "3/3".
        menu(R.id.action_sort_path);
        assertEquals("Charlie", activity.getPlaylist().get(0).getSong().getTitle());
        assertEquals(2, current());
        assertEquals("3/3", text(R.id.tvPosition));
        // Sorting by title gives Alpha, Bravo, Charlie, so Alpha returns to index 0, shows "1/3"
        // and keeps the highlight.
        menu(R.id.action_sort_title);
        assertEquals("Bravo", activity.getPlaylist().get(1).getSong().getTitle());
        assertEquals(0, current());
        assertEquals("1/3", text(R.id.tvPosition));
        assertTrue(row(0).isSelected());
        click(R.id.playPauseButton);
        // A paused song is followed through a sort just as a playing one is.
        menu(R.id.action_sort_path);
        assertEquals(2, current());
        assertEquals("3/3", text(R.id.tvPosition));
    }

    @Test
    public void clearStopsAndEmptiesEvenWhenPaused() throws Exception {
        startWith(2);
        playRow(1);
        menu(R.id.action_clear);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.songs_list_view)).getAdapter().getItemCount());

        add(file("a.mp3", "A", "B", 10000));
        // Play, then pause, so the second Clear happens while paused.
        click(R.id.playPauseButton);
        click(R.id.playPauseButton);
        menu(R.id.action_clear);
        assertEquals(Constant.PLAYER_STOPPED, service.getPlayerState());
        assertFalse(player.isPlaying());
    }

    @Test
    public void longPressRemovesAnyRowButThePlayingOne() throws Exception {
        startWith(3);
        playRow(1);
        // A long press on the playing row is ignored, so the count stays 3.
        row(1).performLongClick();
        idle();
        assertEquals(3, activity.getPlaylist().count());
        // Removing row 0 keeps "Title 1" as the current song; it is now index 0, so the label
        // shows "1/2".
        row(0).performLongClick();
        idle();
        assertEquals(app.getString(R.string.txt_title_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.getPlaylist().count());
        assertEquals("Title 1", activity.getPlaylist().getCurrent().getSong().getTitle());
        assertEquals("1/2", text(R.id.tvPosition));
    }

    @Test
    public void removingRowsWhileStoppedNeverLosesTheList() throws Exception {
        startWith(3);
        row(0).performLongClick();
        idle();
        // After the first removal, "Title 1" has moved up to row 0, so this removes it and leaves
        // "Title 2" first.
        row(0).performLongClick();
        idle();
        assertEquals("Title 2", activity.getPlaylist().get(0).getSong().getTitle());
    }

    @Test
    public void albumArtSwitchesPagesAndHidesThumbnail() throws Exception {
        startWith(1);
        ViewSwitcher switcher = activity.findViewById(R.id.simpleViewSwitcher);
        // A tap on the thumbnail turns to the large-art page, records this on the service and
        // hides the thumbnail; a tap on the large art turns back.
        click(R.id.imgvAlbumArt2);
        assertTrue(service.isPictureDisplayed);
        assertEquals(1, switcher.getDisplayedChild());
        assertEquals(View.GONE, activity.findViewById(R.id.imgvAlbumArt2).getVisibility());
        click(R.id.imgvAlbumArt);
        assertEquals(0, switcher.getDisplayedChild());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgvAlbumArt2).getVisibility());
    }

    @Test
    public void titleScrollsToThePlayingSong() throws Exception {
        startWith(15);
        RecyclerView list = activity.findViewById(R.id.songs_list_view);
        // Row 14 has to be laid out before playRow can find its holder.
        list.scrollToPosition(14);
        idle();
        playRow(14);
        list.scrollToPosition(0);
        idle();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 14);
        // A tap on the title bar is expected to scroll the playing row back into view as the last
        // visible row.
        click(R.id.tvTitle);
        assertEquals(14, layout.findLastVisibleItemPosition());
    }

    @Test
    public void quitSavesFinishesAndStopsTheService() throws Exception {
        startWith(1);
        playRow(0);
        menu(R.id.action_end);
        assertTrue(activity.isFinishing());
        // Quitting writes mfplayer.config to the app's files folder.
        assertTrue(app.getFileStreamPath("mfplayer.config").exists());
        controller.pause().stop().destroy();
        // After the screen is destroyed, the service must have been stopped.
        assertEquals(PlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
