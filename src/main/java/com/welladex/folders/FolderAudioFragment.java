/*
 * Lists the audio rows of one folder, newest first by DATE_ADDED. newInstance stores the
 * comma-separated id list in the arguments, onCreate reads it back, and createLoader places it in
 * an _ID IN (...) clause; onDestroy broadcasts the main-folders action with an empty title.
 */
package com.welladex.folders;

import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.welladex.music.AudioListFragment;

/**
 * Displays a list with audio files.
 *
 */
public class FolderAudioFragment extends AudioListFragment {

    private String indexes;

    public static FolderAudioFragment newInstance(String indexes) {
        FolderAudioFragment result = new FolderAudioFragment();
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
        // The ids are pasted in verbatim, so "12,15" gives _id IN (12,15); with no arguments
        // indexes stays null and the clause becomes IN (null), matching no rows.
        String selection = MediaStore.Audio.Media._ID +" IN ("+ indexes + ")";
        return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection,
                null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onDestroy() {
        // setAction replaces the action given to the constructor, so receivers see the
        // ACTION_MAIN_FOLDERS action.
        getActivity().sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FOLDERS")
                .setAction("com.media_player_and_manager.ACTION_MAIN_FOLDERS")
                .putExtra("title", ""));
        super.onDestroy();
    }
}
