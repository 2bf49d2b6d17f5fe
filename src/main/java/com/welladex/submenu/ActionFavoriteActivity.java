/*
 * Shows the playlist named by the intent extra, with one delete button built in code. A click
 * removes the favorites filed under that name and then the playlist row. It then broadcasts so the
 * main favorites view reloads, and returns RESULT_OK to the caller.
 */
package com.welladex.submenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welladex.R;
import com.welladex.base.BaseActivity;
import com.welladex.db.MyProvider;

/**
 * The action on the selected playlist (EXTRA_PLAYLIST_NAME): delete it and the favorites filed
 * under it.
 */
public class ActionFavoriteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String playlist = getIntent().getStringExtra("EXTRA_PLAYLIST_NAME");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(playlist);
        root.addView(name);
        Button delete = new Button(this);
        delete.setText(R.string.delete_playlist);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both deletes match by the same name, passed as a bound argument rather than
                // joined into the SQL.
                String[] args = {playlist};
                getContentResolver().delete(MyProvider.favoriteUri, "playlist_name = ?", args);
                getContentResolver().delete(MyProvider.playlistUri, "playlist_name = ?", args);
                sendBroadcast(new Intent("ACTION_UPDATE_MAIN_FAVORITE"));
                // RESULT_OK lets the starting screen tell a delete apart from a back press.
                setResult(RESULT_OK);
                finish();
            }
        });
        root.addView(delete);
        setContentView(root);
    }
}
