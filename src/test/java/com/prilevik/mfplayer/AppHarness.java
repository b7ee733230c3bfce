/*
 * Starts the real PlayerService and MainActivity under Robolectric and drives the app through the
 * same entry points a user or the system would use, so the test classes can check behaviour end to
 * end. start must run before any other helper, because it fills service, activity, controller and,
 * through the create listener, player, which the other helpers read. Audio files are empty files
 * on external storage whose tags and lengths exist only in Robolectric's metadata and media player
 * shadows. The helpers that click, tap or pick a menu item idle the main looper before returning,
 * so posted work has run before a test asserts.
 */
package com.prilevik.mfplayer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilevik.mfplayer.misc.Constant;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

/**
 * Starts the app as AppStart does, and makes audio files known to Robolectric's media shadows.
 * Native graphics run the framework's BitmapFactory, as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    Application app = RuntimeEnvironment.getApplication();
    PlayerService service;
    MainActivity activity;
    ActivityController<MainActivity> controller;
    /**
     * The last MediaPlayer created in the process, recorded by the listener set in start; it stays
     * null until one is created, and it follows the newest player if another is made.
     */
    MediaPlayer player;

    void start() {
        // The listener is set before the service exists, so a player created while the service or
        // activity starts up is still caught.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // Robolectric builds no service when bindService is called, so the test creates the
        // service and registers its binder; the activity's binding then reaches this same object,
        // which tests compare with assertSame.
        service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the binding callback and other work posted during startup run.
        idle();
    }

    /** Starts with n songs "Title 0".. in files s0.mp3.., each 10 s long. */
    void startWith(int n) throws IOException {
        start();
        String[] paths = new String[n];
        // For n = 2 this makes s0.mp3 ("Title 0", "Artist 0") and s1.mp3 ("Title 1", "Artist 1"),
        // each 10000 ms long, which the screen shows as 00:10.
        for (int i = 0; i < n; i++) paths[i] = file("s" + i + ".mp3", "Title " + i, "Artist " + i, 10000);
        add(paths);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock, so timed callbacks such as position updates and track
        // ends fire as if that much time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An audio file under external storage; a null tag or a 0 duration is left unset. */
    String file(String name, String title, String artist, int durationMs) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        // Creating the parent folders lets a name with a folder, such as "Rock/x.mp3", be used.
        f.getParentFile().mkdirs();
        f.createNewFile();
        String path = f.getAbsolutePath();
        if (title != null) addMetadata(path, METADATA_KEY_TITLE, title);
        if (artist != null) addMetadata(path, METADATA_KEY_ARTIST, artist);
        if (durationMs > 0) addMetadata(path, METADATA_KEY_DURATION, String.valueOf(durationMs));
        // Registers the playback length with ShadowMediaPlayer under this file's data source, with
        // no preparation delay; a durationMs of 0 still registers the file, with zero length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///" + path)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    /** Hands files to MainActivity as the browser does, as the result of action_open. */
    void add(String... paths) {
        // Picking Open first gives the activity a started request, and receiveResult answers that
        // request.
        Intent request = menu(R.id.action_open);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Constant.SELECTED_FILES, new ArrayList<>(Arrays.asList(paths))));
        idle();
    }

    /** Picks a menu item; returns the activity it starts, if any. */
    Intent menu(int id) {
        // getNextStartedActivity returns null when the item starts nothing, and it removes the
        // intent it returns from Robolectric's record.
        shadowOf(activity).clickMenuItem(id);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    View row(int position) {
        RecyclerView list = activity.findViewById(R.id.songs_list_view);
        // The holder is null for a row that is not laid out, so a caller must scroll a far row
        // into view first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a row of the song list, which plays it. */
    void playRow(int position) {
        row(position).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int current() {
        return activity.getPlaylist().getCurrentIndex();
    }
}
