/*
 * Lists the image rows of one folder in a grid, newest first by DATE_ADDED. newInstance stores the
 * id list in the arguments, onCreate reads it, and createLoader builds an IN clause over the
 * Images table; onDestroy broadcasts a title reset.
 */
package com.welladex.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.welladex.image.BaseImageFragment;

/**
 * Displays a grid with images.
 *
 */
public class FolderImagesFragment extends BaseImageFragment {

    private String indexes;

    public static FolderImagesFragment newInstance(String indexes) {
        FolderImagesFragment result = new FolderImagesFragment();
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
        // indexes is inserted verbatim, so it must be comma-separated numeric ids, for example
        // "4,9" gives _id IN (4,9).
        String selection = MediaStore.Video.Media._ID +" IN ("+ indexes + ")";
        return new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection,
                null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
    }


    @Override
    public void onDestroy() {
        // Tells the main-folders receiver, by the action set last, to reset its title to empty.
        getActivity().sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS")
                .setAction("com.media_player_and_manager.ACTION_MAIN_FOLDERS")
                .putExtra("title", ""));
        super.onDestroy();
    }
}
