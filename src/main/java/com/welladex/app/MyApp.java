/*
 * Keeps the application instance reachable statically and loads settings at start. It then creates
 * the shared music player and player holder, and records which track is current so lists can mark
 * it.
 */
package com.welladex.app;

import android.app.Application;

import com.welladex.player_music.MusicPlayer;
import com.welladex.player_music.PlayerListener;
import com.welladex.utils.PlayerHolder;

/**
 * The application: holds the one music player and the settings read at start.
 */
public class MyApp extends Application {

    private static MyApp instance;

    private MusicPlayer player;
    private PlayerHolder playerHolder;
    private String currentTrackId;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        AppSettings.load(this);
        player = new MusicPlayer();
        playerHolder = new PlayerHolder(this);
    }

    public MusicPlayer getPlayer() {
        return player;
    }

    public PlayerHolder getPlayerHolder() {
        return playerHolder;
    }

    public void setPlayerListener(PlayerListener listener) {
        // Delegates to the player, so it must not be called before onCreate has created it.
        player.setListener(listener);
    }

    public void setCurrentTrackId(String id) {
        currentTrackId = id;
    }

    public String getCurrentTrackId() {
        return currentTrackId;
    }
}
