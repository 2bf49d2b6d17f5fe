/*
 * Static helpers whose only shared state is one preferences file. They read and write int settings
 * by key, turn seconds and milliseconds into clock labels, set the player bar's background colour,
 * and build a view intent for a local file.
 */
package com.welladex.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.welladex.R;

import java.io.File;
import java.util.Locale;

/**
 * Small helpers: stored ints, time labels, the player bar's colour and handing files on.
 */
public class FileOpener {

    /**
     * The name of the private preferences file that both int helpers use.
     */
    private static final String PREFS = "settings";

    public static void saveInt(Context context, String key, int value) {
        // apply writes asynchronously, but loadInt sees the new value at once from the in-memory
        // copy.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static int loadInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * 65 gives "1:05", 3725 gives "1:02:05".
     */
    public static String formatTime(int seconds) {
        int hours = seconds / 3600;
        // Hours are not wrapped, while minutes are taken modulo 60; 59 seconds gives "0:59".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        // Under an hour there is no hours field, and minutes are not padded.
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatDuration(long millis) {
        // Truncates to whole seconds: 61999 ms becomes 61, which gives "1:01".
        return formatTime((int) (millis / 1000));
    }

    public static void applyStyle(View view) {
        view.setBackgroundColor(view.getResources().getColor(R.color.player_bar));
    }

    /**
     * Hands the file to whichever app views its MIME type; a toast says so when none does.
     */
    public static void openFile(Activity activity, String path, String title, String mimeType) {
        // The file becomes a file: URI with the given MIME type so a viewer can be matched, and
        // the title goes along as EXTRA_TITLE.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(path)), mimeType)
                .putExtra(Intent.EXTRA_TITLE, title);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
        }
    }
}
