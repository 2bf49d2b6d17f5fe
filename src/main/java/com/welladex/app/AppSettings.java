package com.welladex.app;

import android.content.Context;

import com.welladex.util.FileOpener;

/**
 * Settings kept in SharedPreferences and read back at start.
 */
public class AppSettings {

    /**
     * Order of the folder list, 0 to 7, see MediaLoaderFactory.
     */
    public static int foldersSortType;
    /**
     * 0 shows the folders as a list, 1 to 3 as a grid of 2 to 4 columns.
     */
    public static int foldersViewType;
    public static int filesViewType;
    public static boolean stopMusicWhenOpenVideo = true;

    private static int volume = 100;

    public static void load(Context context) {
        volume = FileOpener.loadInt(context, "VOLUME", 100);
        foldersSortType = FileOpener.loadInt(context, "FOLDERS_SORT_TYPE", 0);
    }

    /**
     * Volume in percent.
     */
    public static int getVolume() {
        return volume;
    }

    public static class VolumeStore {

        public static void saveVolume(Context context, int value) {
            volume = value;
            FileOpener.saveInt(context, "VOLUME", value);
        }

        public static void setSortOrder(Context context, int order) {
            foldersSortType = order;
            FileOpener.saveInt(context, "FOLDERS_SORT_TYPE", order);
        }
    }
}
