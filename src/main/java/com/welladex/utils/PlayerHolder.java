/*
 * Resolves an album id to its cover by looking up the art file path in the media store's albums
 * table and decoding that file into a bitmap.
 */
package com.welladex.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Looks up album art in the media store.
 */
public class PlayerHolder {

    private final Context context;

    public PlayerHolder(Context context) {
        this.context = context;
    }

    /**
     * The album's art, or null when the album has none.
     */
    public Bitmap getAlbumArt(String artist, String albumId) {
        // Without an id there is no lookup.
        if (albumId == null) {
            return null;
        }
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + " = ?",
                new String[]{albumId}, null);
        String path = null;
        // A null cursor and a cursor with no matching row both leave path null, which gives no
        // bitmap.
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        // decodeFile also returns null when the file cannot be decoded.
        return path == null ? null : BitmapFactory.decodeFile(path);
    }
}
