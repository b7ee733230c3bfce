/*
 * Builds the other screens with Robolectric from the intents MainActivity starts: the file
 * browser, the settings screen, help and the album art view. Where MainActivity waits for a
 * result, the test passes the screen's result code and intent back to it with receiveResult,
 * because Robolectric does not deliver activity results between screens. Further tests check that
 * PlayerConfig saves and reloads the playlist and settings across a restart, and that the
 * list-view SongAdapter fills CheckableLayout rows.
 */
package com.prilevik.mfplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.prilevik.mfplayer.activities.HelpActivity;
import com.prilevik.mfplayer.activities.ThumbActivity;
import com.prilevik.mfplayer.activities.UserSettingActivity;
import com.prilevik.mfplayer.browser.ExplorerItem;
import com.prilevik.mfplayer.browser.FileChooser;
import com.prilevik.mfplayer.graphic.CheckableLayout;
import com.prilevik.mfplayer.graphic.SongAdapter;
import com.prilevik.mfplayer.mediamanager.PlayerConfig;
import com.prilevik.mfplayer.misc.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The browser, settings and deprecated screens, and the saved config. */
public class ScreensTest extends AppHarness {

    private static String names(ListAdapter list) {
        StringBuilder names = new StringBuilder();
        // Joins the item names in adapter order, separated by spaces, for example ".. alpha Rock
        // a.flac b.ogg".
        for (int i = 0; i < list.getCount(); i++) names.append(((ExplorerItem) list.getItem(i)).getName()).append(' ');
        return names.toString().trim();
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no view to reuse, which works even for a list
        // that was never laid out.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void browserQueuesFilesAndFoldersForTheList() throws Exception {
        start();
        // The storage holds a Rock folder with x.mp3 and cover.jpg, an empty alpha folder, an
        // untagged b.ogg, a.flac and notes.txt.
        file("Rock/x.mp3", "X song", "X band", 60000);
        file("Rock/cover.jpg", null, null, 0);
        new File(Environment.getExternalStorageDirectory(), "alpha").mkdirs();
        String b = file("b.ogg", null, null, 0);
        file("a.flac", "A", "A", 5000);
        file("notes.txt", null, null, 0);

        Intent request = menu(R.id.action_open);
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, request).setup().get();
        ListView list = chooser.getListView();
        // The parent entry comes first, then the folders in name order ignoring case, then
        // supported files; notes.txt is left out.
        assertEquals(".. alpha Rock a.flac b.ogg", names(list.getAdapter()));
        assertEquals("0 items", ((TextView) row(list, 1).findViewById(R.id.TextView02)).getText().toString());
        // Rock shows "2 items", so cover.jpg is counted even though it is not listed when the
        // folder is opened.
        assertEquals("2 items", ((TextView) row(list, 2).findViewById(R.id.TextView02)).getText().toString());

        row(list, 2).findViewById(R.id.addButton).performClick();
        assertEquals(app.getString(R.string.added), ShadowToast.getTextOfLatestToast());
        // Queues b.ogg, then presses the add button of the parent entry, which must add nothing,
        // since only two songs arrive later.
        row(list, 4).findViewById(R.id.addButton).performClick();
        row(list, 0).findViewById(R.id.addButton).performClick();
        // Opening Rock lists only its audio file; tapping the parent entry returns to the root's
        // five entries.
        list.performItemClick(null, 2, 0);
        assertEquals(".. x.mp3", names(chooser.getListAdapter()));
        chooser.getListView().performItemClick(null, 0, 0);
        assertEquals(5, chooser.getListAdapter().getCount());

        chooser.onBackPressed();
        // Back ends the browser with the queued paths as its result, which is passed on to
        // MainActivity here.
        shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
        assertEquals(2, activity.getPlaylist().count());
        // The Rock folder was queued first, so its x.mp3 leads with its own tags.
        assertEquals("X song", activity.getPlaylist().get(0).getSong().getTitle());
        assertEquals("X band", activity.getPlaylist().get(0).getSong().getArtist());
        assertEquals(b, activity.getPlaylist().get(1).getSong().getPath());
        // The untagged b.ogg gets the artist "b", its file name without the extension.
        assertEquals("b", activity.getPlaylist().get(1).getSong().getArtist());
        // 60000 ms is shown as 01:00 in the first row.
        assertEquals("01:00", text(R.id.song_duration));
    }

    @Test
    public void playLengthSetOnSettingsMovesToTheNextTrack() throws Exception {
        startWith(2);
        Intent request = menu(R.id.action_settings);
        UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class, request).setup().get();
        // The field shows the current play length.
        assertEquals("9999", ((EditText) settings.findViewById(R.id.editTextSettings)).getText().toString());
        ((EditText) settings.findViewById(R.id.editTextSettings)).setText("3");
        settings.findViewById(R.id.buttonOk).performClick();
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        row(0).performClick();
        // With 3 s saved, 4100 ms of playback has moved on to index 1.
        idleFor(4100);
        assertEquals(1, current());
    }

    private UserSettingActivity settings(int seconds) {
        Intent in = new Intent().putExtra(Constant.NB_SECONDS_KEY, seconds);
        return Robolectric.buildActivity(UserSettingActivity.class, in).setup().get();
    }

    @Test
    public void settingsEncodeTheDisabledStateAndNeedANumber() {
        // MAX_NB_SECONDS + 5 is read as disabled: the box is unchecked, the field is off and shows
        // the 5 above the limit, and OK returns MAX_NB_SECONDS + 5 unchanged.
        UserSettingActivity settings = settings(Constant.MAX_NB_SECONDS + 5);
        EditText field = settings.findViewById(R.id.editTextSettings);
        CheckBox enabled = settings.findViewById(R.id.checkBoxEnable);
        assertFalse(enabled.isChecked());
        assertFalse(field.isEnabled());
        assertEquals("5", field.getText().toString());
        settings.findViewById(R.id.buttonOk).performClick();
        assertEquals(Constant.MAX_NB_SECONDS + 5, shadowOf(settings).getResultIntent().getIntExtra(Constant.NB_SECONDS_KEY, 0));

        settings = settings(20);
        field = settings.findViewById(R.id.editTextSettings);
        field.setText("");
        settings.findViewById(R.id.buttonOk).performClick();
        // An empty field blocks OK, so the screen stays open.
        assertFalse(settings.isFinishing());
        ((CheckBox) settings.findViewById(R.id.checkBoxEnable)).setChecked(false);
        assertFalse(field.isEnabled());
        settings.findViewById(R.id.buttonCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void listAndSettingsSurviveARestart() throws Exception {
        // Without a saved file, Load gives an empty playlist, continuous mode off and a play
        // length of MAX_NB_SECONDS.
        PlayerConfig fresh = PlayerConfig.Load(app);
        assertEquals(0, fresh.getPlaylist().count());
        assertFalse(fresh.isContinuous());
        assertEquals(Constant.MAX_NB_SECONDS, fresh.getNbSecToPlay());
        // A file that is not a saved config must load as an empty playlist rather than throw.
        Files.write(app.getFileStreamPath("mfplayer.config").toPath(), new byte[]{1, 2, 3, 4});
        assertEquals(0, PlayerConfig.Load(app).getPlaylist().count());

        startWith(2);
        click(R.id.tButtonReplay);
        service.getPlayerConfig().setNbSecToPlay(30);
        // Ending the screen is expected to save the list and settings; the next start builds a new
        // service and activity that read them back.
        controller.pause().stop().destroy();
        start();
        assertEquals(2, activity.getPlaylist().count());
        assertEquals("Title 1", activity.getPlaylist().get(1).getSong().getTitle());
        assertTrue(service.getPlayerConfig().isContinuous());
        assertEquals(30, service.getPlayerConfig().getNbSecToPlay());
        assertEquals("Title 0", text(R.id.song_title));
    }

    @Test
    public void helpScreenDismisses() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the help layout is the control that closes the screen.
        content.getChildAt(1).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void thumbScreenShowsArtAndDismisses() throws Exception {
        Intent in = new Intent().putExtra("path", file("a.mp3", "A", "B", 1000));
        ThumbActivity thumb = Robolectric.buildActivity(ThumbActivity.class, in).setup().get();
        ImageView image = thumb.findViewById(R.id.imageView);
        // The test expects a bitmap 96 pixels wide for a file with no tags beyond title and
        // artist.
        assertEquals(96, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        image.performClick();
        assertTrue(thumb.isFinishing());
    }

    @Test
    public void deprecatedAdapterFillsAListView() throws Exception {
        startWith(2);
        ListView list = new ListView(activity);
        // The adapter reads the same playlist as the main screen, so row 1 shows the second song.
        list.setAdapter(new SongAdapter(activity, activity.getPlaylist()));
        assertEquals(2, list.getAdapter().getCount());
        CheckableLayout songRow = (CheckableLayout) row(list, 1);
        assertEquals("Title 1", ((TextView) songRow.findViewById(R.id.song_title)).getText().toString());
        assertEquals("Artist 1", ((TextView) songRow.findViewById(R.id.song_artist)).getText().toString());
        assertEquals("00:10", ((TextView) songRow.findViewById(R.id.song_duration)).getText().toString());
    }
}
