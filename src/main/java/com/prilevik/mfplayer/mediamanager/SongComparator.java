/*
 * Orders playlist items by their song's path or by their title, chosen once by the mode passed to
 * the constructor.
 */
package com.prilevik.mfplayer.mediamanager;

import com.prilevik.mfplayer.misc.Constant;

import java.util.Comparator;

public class SongComparator implements Comparator<PlaylistItem> {

    private int compareWith;

    public SongComparator(int type) {
        super();
        compareWith = type;
    }

    @Override
    public int compare(PlaylistItem s1, PlaylistItem s2) {
        // String.compareTo is case-sensitive, so "Zoo" sorts before "apple"; an unknown mode
        // returns 0 and treats every pair as equal.
        if (compareWith == Constant.COMPARE_DATA)
            return s1.getSong().getPath().compareTo(s2.getSong().getPath());
        else if (compareWith == Constant.COMPARE_TITLE)
            return s1.getSong().getTitle().compareTo(s2.getSong().getTitle());
        else
            return 0;
    }
}
