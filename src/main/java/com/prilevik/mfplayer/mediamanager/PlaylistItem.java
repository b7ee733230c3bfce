package com.prilevik.mfplayer.mediamanager;

import java.io.Serializable;

/**
 * An entry of the playlist. Entries are found again by reference (Playlist.setCurrent), so two
 * entries holding the same song stay distinct.
 */
public class PlaylistItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Song song;

    public Song getSong() {
        return song;
    }

    public void setSong(Song song) {
        this.song = song;
    }
}
