package com.welladex.base;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.AbsListView;

import com.welladex.adapter.MediaCursorAdapter;
import com.welladex.model.Bookmark;
import com.welladex.model.VideoItem;
import com.welladex.music.AudioListFragment;

/**
 * A list of media or bookmarks fed by a loader.
 */
public class BaseListFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    protected MediaCursorAdapter adapter;
    protected AbsListView listView;

    /**
     * The loader behind onCreateLoader; lists that load otherwise return null.
     */
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return createLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursor(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        showCursor(loader, null);
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        if (adapter != null) {
            adapter.swapCursor(cursor);
        }
    }

    /**
     * Narrows the list to the rows whose name or title holds the text.
     */
    public void applyFilter(String text) {
        if (adapter != null) {
            adapter.getFilter().filter(text);
        }
    }

    /**
     * ORDER BY of the media queries.
     */
    protected String getSortOrder() {
        return MediaStore.MediaColumns.TITLE;
    }

    /**
     * Shows the fragment in place of this one; Back returns here.
     */
    protected void openFolder(Fragment fragment, String name) {
        getFragmentManager().beginTransaction().replace(getId(), fragment).addToBackStack(name).commit();
    }

    /**
     * Opens the tracks of an album, artist or genre.
     */
    protected void openMedia(Bookmark.Type type, VideoItem item) {
        String column = type == Bookmark.Type.MEDIA_ALBUM ? MediaStore.Audio.AudioColumns.ALBUM_ID
                : type == Bookmark.Type.MEDIA_ARTIST ? MediaStore.Audio.AudioColumns.ARTIST_ID
                : MediaStore.Audio.AudioColumns.GENRE_ID;
        openFolder(AudioListFragment.newInstance(column + " = ?", item.getId()), item.getName());
    }
}
