/*
 * Receives player commands as intent actions in onStartCommand and calls the matching method on
 * the single music player held by the app object. Shuffle and repeat changes are followed by a
 * broadcast so the player bar can redraw. A receiver for the audio-becoming-noisy broadcast,
 * registered in onCreate and removed in onDestroy, passes that event on to the player's listener.
 */
package com.welladex.player_music;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.welladex.app.MyApp;

/**
 * Carries the player bar's commands to the music player, and asks for a pause when the
 * headphones are unplugged.
 */
public class MyPlayerService extends Service {

    /**
     * Each command action is this prefix plus a suffix, for example PREFIX + "next".
     */
    private static final String PREFIX = "com.media_player_and_manager.player.";

    /**
     * Leaves the pausing to the listener; when no screen has set one, the event is dropped.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayerListener listener = getPlayer().getListener();
            if (listener != null) {
                listener.onPauseRequested();
            }
        }
    };

    public static boolean isPlaying() {
        return getPlayer().isPlaying();
    }

    private static MusicPlayer getPlayer() {
        return MyApp.getInstance().getPlayer();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted by the system gets a null intent; the empty string matches no
        // case, whereas switching on a null string would throw.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        MusicPlayer player = getPlayer();
        switch (action) {
            case PREFIX + "toggle_play":
                player.togglePlay();
                break;
            case PREFIX + "pause":
                player.pause();
                break;
            case PREFIX + "next":
                player.next();
                break;
            case PREFIX + "prev":
                player.previous();
                break;
            case PREFIX + "shuffle":
                player.toggleShuffle();
                sendBroadcast(new Intent("ACTION_UPDATE_PLAYER_BAR"));
                break;
            case PREFIX + "repeat":
                player.toggleRepeat();
                sendBroadcast(new Intent("ACTION_UPDATE_PLAYER_BAR"));
                break;
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // There is no binding; callers reach the service only through started intents.
        return null;
    }
}
