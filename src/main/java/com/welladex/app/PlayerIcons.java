/*
 * Gathers the drawable ids and title color used by the player controls in one place. The fields
 * are static and mutable, so a change made anywhere applies to every control that reads them
 * afterwards.
 */
package com.welladex.app;

import com.welladex.R;

/**
 * The icons of the music bar and the video controller.
 */
public class PlayerIcons {
    public static int playIcon = R.drawable.ic_play;
    public static int pauseIcon = R.drawable.ic_pause;
    public static int menuIcon = R.drawable.ic_menu;
    public static int playlistIcon = R.drawable.ic_playlist;
    public static int soundOnIcon = R.drawable.ic_sound_on;
    public static int soundOffIcon = R.drawable.ic_sound_off;
    public static int repeatIcon = R.drawable.ic_repeat;
    public static int repeatOn = R.drawable.ic_repeat_active;
    public static int shuffle = R.drawable.ic_shuffle;
    public static int next = R.drawable.ic_next;
    public static int prev = R.drawable.ic_prev;
    public static int seekBarProgressDrawable = R.drawable.seekbar_progress;
    public static int seekBarThumb = R.drawable.seekbar_thumb;
    /**
     * An ARGB value for opaque white, not a resource id.
     */
    public static int titleColor = 0xFFFFFFFF;
}
