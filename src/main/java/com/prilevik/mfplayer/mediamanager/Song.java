package com.prilevik.mfplayer.mediamanager;

import java.io.Serializable;

/**
 * One audio file with the tags read from it; saved with the playlist by PlayerConfig.Save.
 */
public class Song implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String title;
    private String artist;
    private String album;
    private String path;
    private long albumId;
    private long duration;

    public Song(long id, String title, String artist, String album, String path, long albumId, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.path = path;
        this.albumId = albumId;
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    /**
     * In milliseconds, as Tools.getAsTime takes it.
     */
    public long getDuration() {
        return duration;
    }
}
