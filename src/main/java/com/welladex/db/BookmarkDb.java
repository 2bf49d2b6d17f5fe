/*
 * Stores folders as bookmark rows through the app's content provider and checks whether one is
 * already stored. A folder counts as bookmarked when a row has the same path and folder type,
 * whatever its name or ids.
 */
package com.welladex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.welladex.model.Bookmark;

/**
 * Folder bookmarks in table_bookmark: name, desc = the folder's path, other = its media ids,
 * type = its folder type.
 */
public class BookmarkDb {

    public static void addBookmark(Context context, Bookmark folder) {
        ContentValues values = new ContentValues();
        values.put("name", folder.getName());
        values.put("desc", folder.getPath());
        values.put("other", folder.getIds());
        values.put("type", folder.getType().name());
        context.getContentResolver().insert(MyProvider.bookmarkUri, values);
    }

    public static boolean isBookmarked(Context context, Bookmark folder) {
        Cursor cursor = context.getContentResolver().query(MyProvider.bookmarkUri, new String[]{"_id"},
                "desc = ? AND type = ?", new String[]{folder.getPath(), folder.getType().name()}, null);
        // The resolver can return null, which is treated as not bookmarked.
        if (cursor == null) {
            return false;
        }
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }
}
