package com.welladex.base;

/**
 * Playback settings.
 */
public class AppConfig {
    /**
     * The video player goes on to the next video when one ends.
     */
    public static boolean autoNext = true;
}
