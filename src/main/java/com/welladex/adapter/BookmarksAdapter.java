/*
 * Maps bookmark cursor columns onto row views with SimpleCursorAdapter; a content observer
 * refreshes the rows when the cursor's data changes.
 */
package com.welladex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Rows of table_bookmark.
 */
public class BookmarksAdapter extends SimpleCursorAdapter {

    public BookmarksAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
        super(context, layout, cursor, from, to, FLAG_REGISTER_CONTENT_OBSERVER);
    }
}
