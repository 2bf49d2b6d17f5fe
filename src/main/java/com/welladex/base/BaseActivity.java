package com.welladex.base;

import android.app.Activity;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends Activity {
    /**
     * Videos open in the app's own player, images in its own viewer.
     */
    public static boolean useInternalVideoPlayer = true;
    public static boolean useInternalImageViewer = true;
}
