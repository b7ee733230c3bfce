/*
 * Shared keys and codes: player states, UI update codes, the seconds cap used as the default play
 * length, and the two SongComparator modes.
 */
package com.prilevik.mfplayer.misc;

public class Constant {

    public static String PLAYER_TAG = "PlayerTag";
    public static String SELECTED_FILES = "selectedFiles";

    public static int MAX_NB_SECONDS = 9999;
    public static String NB_SECONDS_KEY = "NbSecKey";
    public static int WHAT_UI_UPDATE_SONG_ID = 2;

    public static int PLAYER_STOPPED = 0;
    public static int PLAYER_PLAYING = 1;
    public static int PLAYER_PAUSED = 2;
    public static int WHAT_UI_STATE_CHANGED = 3;
    public static int COMPARE_TITLE = 1;
    public static int COMPARE_DATA = 0;
}
