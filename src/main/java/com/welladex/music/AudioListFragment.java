/*
 * Shows audio from the media store as a list, filtered by an optional SQL selection passed in
 * through the fragment arguments. createLoader queries with that selection. Outside selection
 * mode, a tap turns every row the list holds into a track item, starts the player service, and
 * hands the whole list and the tapped position to the app's shared music player. A broadcast
 * receiver is registered in onCreate and removed in onDestroy, and it redraws the rows when the
 * playing track changes.
 */
package com.welladex.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;

import com.welladex.app.MyApp;
import com.welladex.files.FilesFragment;
import com.welladex.model.MediaType;
import com.welladex.model.VideoItem;
import com.welladex.player_music.MyPlayerService;

import java.util.ArrayList;

/**
 * Lists music, optionally narrowed by a selection. A tap queues the list's tracks and plays the
 * tapped one; the playing row is marked.
 */
public class AudioListFragment extends FilesFragment {

    /**
     * A null selection and null args (no arguments given) make the loader return all audio rows.
     */
    private String selection;
    private String[] selectionArgs;

    /**
     * It only redraws the rows; which row counts as playing is decided when the adapter draws
     * them.
     */
    private final BroadcastReceiver playingRowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The filter is kept in the arguments bundle, not in fields, so it survives the fragment being
     * recreated; onCreate reads it back.
     */
    public static AudioListFragment newInstance(String selection, String... selectionArgs) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_SELECTION", selection);
        args.putStringArray("EXTRA_SELECTION_ARGS", selectionArgs);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selection = args.getString("EXTRA_SELECTION");
            selectionArgs = args.getStringArray("EXTRA_SELECTION_ARGS");
        }
        // It is registered here and unregistered in onDestroy, so the two calls must stay paired
        // over the same lifecycle.
        getActivity().registerReceiver(playingRowReceiver, new IntentFilter("ACTION_UPDATE_PLAYING_ROW"));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(playingRowReceiver);
        super.onDestroy();
    }

    @Override
    protected MediaType getMediaType() {
        return MediaType.MUSIC;
    }

    @Override
    protected Loader<Cursor> createLoader(int id, Bundle args) {
        // A null projection asks for every column, and readTrack relies on that for the seven
        // columns it reads.
        return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection,
                selectionArgs, getSortOrder());
    }

    @Override
    protected void setupAdapter() {
        super.setupAdapter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap only toggles the row and starts no playback.
                if (adapter.isSelectionMode()) {
                    adapter.toggleSelection(view);
                    return;
                }
                // The queue is built from all rows in list order, so position points at the tapped
                // track in it: with 5 rows and a tap on the third, play gets 5 tracks and index 2.
                ArrayList<VideoItem> tracks = new ArrayList<>();
                for (int i = 0; i < parent.getCount(); i++) {
                    tracks.add(readTrack((Cursor) parent.getItemAtPosition(i)));
                }
                // The service is started before playback so it is running to take the player bar's
                // commands and the headphone-unplug broadcast.
                getActivity().startService(new Intent(getActivity(), MyPlayerService.class));
                MyApp.getInstance().getPlayer().play(tracks, position);
            }
        });
    }

    /**
     * Reads the cursor's current row; getColumnIndexOrThrow throws IllegalArgumentException if a
     * column is absent from the query.
     */
    private static VideoItem readTrack(Cursor c) {
        VideoItem track = new VideoItem();
        track.setId(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        track.setPath(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
        track.setTitle(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
        track.setArtistName(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)));
        track.setAlbumName(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)));
        track.setAlbumId(c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
        track.setDuration(c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)));
        return track;
    }
}
