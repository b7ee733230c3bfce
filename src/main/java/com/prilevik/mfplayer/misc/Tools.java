/*
 * Static helpers for the player: formatting durations and byte sizes, extracting a file extension,
 * listing playable extensions and loading album art from a media file with a bundled fallback,
 * plus two logging hooks, of which Log does nothing.
 */
package com.prilevik.mfplayer.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import com.prilevik.mfplayer.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class Tools {

    @Deprecated
    public static void appendLog(String text)
    {
        // Appends one line, a yyyyMMdd_HHmmss timestamp followed by the text, to log.file at the
        // root of external storage; FileWriter in append mode keeps earlier lines.
        File sd = Environment.getExternalStorageDirectory();
        File logFile = new File(sd, "log.file");
        if (!logFile.exists())
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            try {
                buf.append(timeStamp + " " + text);
                buf.newLine();
            } finally {
                // The finally block closes the writer even when append fails, and close flushes
                // the buffered line to the file.
                buf.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // logging is disabled
    public static void Log(String message, Object source, int level)
    {
    }



    public static ArrayList<String> supportedTypes = new ArrayList<>(Arrays.asList(
            "3gp", "mp4", "m4a", "aac", "ts",
            "3gp", "flac",
            "mp3", "mid", "xmf", "mxmf", "rtttl", "rtx", "ota", "imy",
            "ogg",
            "mkv",
            "wav"
    ));


    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_album_art);
    }

    /**
     * Falls back to the default art when the source cannot be set or has no embedded picture. The
     * retriever is released once the picture is read.
     */
    public static Bitmap getAlbumArt2(String uri, Context context) {
        // Log has an empty body, so this call has no effect.
        Log("getAlbumArt2", Tools.class, Log.INFO);
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // mmr is null only when the constructor itself threw; a failed setDataSource leaves it
        // set.
        if (mmr != null) {
            byte[] art = mmr.getEmbeddedPicture();
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (art != null) {
                return BitmapFactory.decodeByteArray(art, 0, art.length);
            }
        }

        return getDefaultAlbumArt(context);
    }

    public static String getFileExt(String filename) {
        // Takes everything after the last dot: "song.mp3" gives "mp3", and a name with no dot
        // comes back whole, since lastIndexOf returns -1 and substring then starts at 0.
        return filename.substring(filename.lastIndexOf(".") + 1);
    }


    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1000)
            return bytes + " B";
        // exp counts groups of three digits: for 1500, log 1500 / log 1000 is about 1.06, cast to
        // 1, which picks 'k' and prints 1.5 kB.
        int exp = (int) (Math.log(bytes) / Math.log(1000));
        String pre = "kMGTPE".charAt(exp-1) + "";
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1000, exp), pre);
    }


    public static String getAsTime(long milliseconds) {
        StringBuilder time = new StringBuilder();

        // Example: 3725000 ms gives 1 hour, the 125000 ms left give 2 minutes, and the 5000 ms
        // left give 5 seconds, so "01:02:05"; under an hour the hour part is dropped, as in
        // "02:05", and leftover milliseconds are truncated.
        int hours = (int) (milliseconds / 3600000);
        int minutes = (int)((milliseconds % 3600000) / 60000);
        int seconds = (int)((milliseconds % 3600000 % 60000) / 1000);


        if (hours > 0) {
            time.append(String.format("%02d", hours));
            time.append(":");
        }

        time.append(String.format("%02d", minutes));
        time.append(":");
        time.append(String.format("%02d", seconds));

        return time.toString();
    }
}
