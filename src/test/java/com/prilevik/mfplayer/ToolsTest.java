/*
 * Checks Tools' time, byte-size and file-extension formatting, its timestamped log appending, and
 * SongComparator's ordering modes. Each test calls the helpers directly and asserts on their
 * output. The comparator test builds two playlist items whose title order and path order disagree,
 * so the sign of each result shows which field a mode compares.
 */
package com.prilevik.mfplayer;

import android.os.Environment;

import com.prilevik.mfplayer.mediamanager.PlaylistItem;
import com.prilevik.mfplayer.mediamanager.Song;
import com.prilevik.mfplayer.mediamanager.SongComparator;
import com.prilevik.mfplayer.misc.Constant;
import com.prilevik.mfplayer.misc.Tools;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** misc.Tools' formats and the song ordering rules. */
public class ToolsTest extends AppHarness {

    @Test
    public void formatsTimesSizesAndExtensions() {
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s; at 65000 ms the hour field is left out.
        assertEquals("01:02:05", Tools.getAsTime(3725000));
        assertEquals("01:05", Tools.getAsTime(65000));
        assertEquals("999 B", Tools.humanReadableByteCount(999));
        // 1500000 giving 1.5 MB means units step by 1000, not 1024.
        assertEquals("1.5 MB", Tools.humanReadableByteCount(1500000));
        assertEquals("mp3", Tools.getFileExt("track.01.mp3"));
        assertEquals("noext", Tools.getFileExt("noext"));
    }

    @Test
    public void appendLogAddsLinesToTheLogFile() throws Exception {
        Tools.appendLog("first");
        Tools.appendLog("second");
        String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "log.file").toPath()));
        // matches() must cover the whole text, so the file may hold only these two stamped lines.
        assertTrue(log.matches("\\d{8}_\\d{6} first\n\\d{8}_\\d{6} second\n"));
    }

    private static PlaylistItem item(String title, String path) {
        PlaylistItem item = new PlaylistItem();
        item.setSong(new Song(0, title, "", "", path, 0, 0));
        return item;
    }

    @Test
    public void songsCompareByPathByTitleOrNotAtAll() {
        PlaylistItem a = item("B", "/a"), b = item("A", "/b");
        assertTrue(new SongComparator(Constant.COMPARE_DATA).compare(a, b) < 0);
        assertTrue(new SongComparator(Constant.COMPARE_TITLE).compare(a, b) > 0);
        // Mode 7 is neither constant and yields 0.
        assertEquals(0, new SongComparator(7).compare(a, b));
    }
}
