package com.welladex.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.welladex.files.FilesFragment;

/**
 * Displays a grid with the media files of one folder.
 *
 */
public class FolderFilesFragment extends FilesFragment {

    private String indexes;

    public static FolderFilesFragment newInstance(String indexes) {
        FolderFilesFragment result = new FolderFilesFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_INDEX", indexes);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            indexes = args.getString("EXTRA_INDEX");
        }
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // indexes goes verbatim into IN (...), so it must be a comma-separated list of numeric
        // ids, e.g. "12,15,31" gives "_id IN (12,15,31)".
        // Rows without a MIME type are left out. This fragment lists newest first instead of using
        // getSortOrder.
        String selectionMimeType = MediaStore.Files.FileColumns.MIME_TYPE + " IS NOT NULL AND "
                + MediaStore.Files.FileColumns._ID + " IN (" + indexes + ")";
        return new CursorLoader(getActivity(), MediaStore.Files.getContentUri("external"), null, selectionMimeType,
                null, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }

    @Override
    public void onDestroy() {
        // Clears the folder title in the main screen when leaving the folder. getActivity is used
        // here, before super.onDestroy.
        getActivity().sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS")
                .setAction("com.media_player_and_manager.ACTION_MAIN_FOLDERS")
                .putExtra("title", ""));
        super.onDestroy();
    }
}
