/*
 * Lists the titles of the music player's queue in a plain list built in code. Tapping a row plays
 * the queue entry at that position and closes the screen.
 */
package com.welladex.layout;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welladex.app.MyApp;
import com.welladex.base.BaseActivity;
import com.welladex.model.VideoItem;
import com.welladex.player_music.MusicPlayer;

import java.util.ArrayList;

/**
 * The play queue; a tap plays that track.
 */
public class TracksListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MusicPlayer player = MyApp.getInstance().getPlayer();
        ArrayList<String> titles = new ArrayList<>();
        // Titles are copied once at creation, so the list does not follow later queue changes.
        // Positions match the queue only while it stays unchanged.
        for (VideoItem track : player.getQueue().getTracks()) {
            titles.add(track.getTitle());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                player.playAt(position);
                finish();
            }
        });
        setContentView(list);
    }
}
