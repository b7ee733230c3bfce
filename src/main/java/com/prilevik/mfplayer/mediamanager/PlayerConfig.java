/*
 * Keeps the player's settings (a playlist, a continuous flag and a number of seconds to play) and
 * persists them by Java serialization to one file in the app's private storage. Load builds
 * defaults first and swaps in the deserialized object only when reading succeeds. Save writes the
 * whole object back, so the playlist's items and current index travel with it.
 */
package com.prilevik.mfplayer.mediamanager;

import android.content.Context;

import com.prilevik.mfplayer.misc.Constant;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PlayerConfig implements Serializable {
    /**
     * Fixed so that a saved file stays readable as long as the serialized fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public Playlist getPlaylist() {
        // A null playlist is replaced lazily, so callers always get a non-null Playlist.
        if (playlist == null)
            playlist = new Playlist();
        return playlist;
    }

    public boolean isContinuous() {
        return isContinuous;
    }

    public void setContinuous(boolean continuous) {
        isContinuous = continuous;
    }

    public int getNbSecToPlay() {
        return nbSecToPlay;
    }

    public void setNbSecToPlay(int nbSecToPlay) {
        this.nbSecToPlay = nbSecToPlay;
    }

    private Playlist playlist;
    private boolean isContinuous;
    private int nbSecToPlay;

    private PlayerConfig(Playlist playlist, boolean isContinuous, int nbSecToPlay){
        this.playlist = playlist;
        this.isContinuous = isContinuous;
        this.nbSecToPlay = nbSecToPlay;
    }

    /**
     * Static, so it is not part of the serialized state; Load and Save both use it as the file
     * name.
     */
    private static String CONFIG_FILENAME = "mfplayer.config";

    /**
     * Returns defaults (empty playlist, not continuous, 9999 seconds) when no file exists, when
     * the stream header is corrupt, and when the object cannot be read.
     */
    public static PlayerConfig Load(Context c){
        PlayerConfig config = new PlayerConfig(new Playlist(), false, Constant.MAX_NB_SECONDS);
        FileInputStream fis;

        try {
            fis = c.openFileInput(CONFIG_FILENAME);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return config;
        }
        ObjectInputStream is;
        try {
            is = new ObjectInputStream(fis);
        } catch (IOException e) {
            // The caller needs a config to start, so a corrupt header gives the defaults too.
            e.printStackTrace();
            // Only the file stream exists at this point, so it is closed directly before
            // returning.
            try { fis.close(); } catch (IOException ignored) { }
            return config;
        }
        try {
            config = (PlayerConfig) is.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Closing the object stream also closes the file stream underneath it.
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return config;
    }

    /**
     * Overwrites the private file with the whole object, playlist included; errors are only
     * printed, and each early return closes the stream first.
     */
    public void Save(Context c) {
        FileOutputStream fos;

        try {
            fos = c.openFileOutput(CONFIG_FILENAME, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }

        ObjectOutputStream os;
        try {
            os = new ObjectOutputStream(fos);
        } catch (IOException e) {
            e.printStackTrace();
            try { fos.close(); } catch (IOException ignored) { }
            return;
        }

        try {
            os.writeObject(this);
        } catch (IOException e) {
            e.printStackTrace();
            try { os.close(); } catch (IOException ignored) { }
            return;
        }

        try {
            // Closing flushes the object stream's buffer; the bytes written above may not reach
            // the file until this runs.
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
