/*
 * Builds a list of choices for one item: favorites first, then one row per stored playlist, then a
 * row to create a new playlist. A tap maps its position back to one of these choices and ends in
 * addFavorite. addFavorite writes the item's id, media type and playlist name to the favorites
 * table, broadcasts a refresh and closes the screen. A subclass changes only the media type that
 * is written.
 */
package com.welladex.submenu;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.welladex.R;
import com.welladex.base.BaseActivity;
import com.welladex.db.MyProvider;
import com.welladex.model.MediaType;

import java.util.ArrayList;

/**
 * A track's menu (EXTRA_TRACK is its id): add it to favorites, to an existing playlist, or to a
 * new one.
 */
public class MenuMusicActivity extends BaseActivity {

    private String trackId;
    /**
     * Playlist names in query order; index i here is list position i + 1.
     */
    private final ArrayList<String> playlists = new ArrayList<>();

    /**
     * The video menu overrides this, so the same rows are written with another type.
     */
    protected MediaType getMediaType() {
        return MediaType.MUSIC;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackId = getIntent().getStringExtra("EXTRA_TRACK");
        ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.add_to_favorites));
        // Names are read in the provider's order, and the cursor is closed once both lists are
        // filled.
        Cursor cursor = getContentResolver().query(MyProvider.playlistUri, new String[]{"playlist_name"}, null, null, null);
        while (cursor.moveToNext()) {
            playlists.add(cursor.getString(0));
            options.add(getString(R.string.add_to_playlist, cursor.getString(0)));
        }
        cursor.close();
        options.add(getString(R.string.new_playlist));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, options));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With two playlists the positions are: 0 for favorites, 1 and 2 for the playlists
                // (get(0) and get(1)), and 3 for the new-playlist row.
                if (position == 0) {
                    addFavorite(null);
                } else if (position <= playlists.size()) {
                    addFavorite(playlists.get(position - 1));
                } else {
                    askPlaylistName();
                }
            }
        });
        setContentView(list);
    }

    private void askPlaylistName() {
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this).setTitle(R.string.new_playlist).setView(name)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The playlist row is inserted before the item is filed under it; the name
                        // is stored exactly as typed, even when empty.
                        ContentValues values = new ContentValues();
                        values.put("playlist_name", name.getText().toString());
                        getContentResolver().insert(MyProvider.playlistUri, values);
                        addFavorite(name.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Files the item under the playlist (null: favorites only). A track is a favorite once per
     * type, so an item already there moves to the playlist.
     */
    private void addFavorite(String playlist) {
        ContentValues values = new ContentValues();
        values.put("track_id", trackId);
        values.put("type", getMediaType().name());
        // A null playlist name files the item as a plain favorite.
        values.put("playlist_name", playlist);
        // When the provider's insert gives no URI back, the existing row for this track and type
        // is updated with the new playlist name.
        if (getContentResolver().insert(MyProvider.favoriteUri, values) == null) {
            getContentResolver().update(MyProvider.favoriteUri, values, "track_id = ? AND type = ?",
                    new String[]{trackId, getMediaType().name()});
        }
        // The broadcast lets the main favorites view reload, and the toast shows before the menu
        // closes.
        sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
        Toast.makeText(this, R.string.added, Toast.LENGTH_SHORT).show();
        finish();
    }
}
