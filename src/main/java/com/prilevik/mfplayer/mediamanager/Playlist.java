/*
 * Holds an ordered list of playlist items and an index marking the current one. The index is a
 * plain int kept beside the list and starting at 0; remove and removeAll leave it unchanged.
 */
package com.prilevik.mfplayer.mediamanager;

import java.io.Serializable;
import java.util.LinkedList;

public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    private LinkedList<PlaylistItem> items = new LinkedList<>();
    private int currentIndex;

    Playlist() {
        super();
    }

    public LinkedList<PlaylistItem> GetItems(){
        return this.items;
    }

    public PlaylistItem getCurrent() {
        // Throws IndexOutOfBoundsException when the list is empty or the index is out of range.
        return items.get(currentIndex);
    }

    public void setCurrent(PlaylistItem playlistItem){
        // indexOf gives -1 when the item is not in the list, so a later getCurrent then throws.
        this.currentIndex = items.indexOf(playlistItem);
    }
    public int getCurrentIndex() {
        return currentIndex;
    }

    public PlaylistItem get(int index)
    {
        return items.get(index);
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int count() {
        return items.size();
    }

    public void add(PlaylistItem item) {
        this.items.add(item);
    }

    public void add(Song song)
    {
        PlaylistItem item = new PlaylistItem();
        item.setSong(song);
        this.add(item);
    }

    public void remove(int index) {
        this.items.remove(get(index));

    }

    public void removeAll()
    {
        this.items.clear();
    }
}
