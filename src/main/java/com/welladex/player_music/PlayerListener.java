package com.welladex.player_music;

import com.welladex.model.VideoItem;

/**
 * What the music player reports to the screen that shows it.
 */
public interface PlayerListener {
    void onTrackChanged(VideoItem item);

    boolean onStarted();

    void onPaused();

    void onStopped();

    /**
     * The playback position in seconds, once a second while playing.
     */
    void onProgress(int seconds);

    /**
     * The buffered share of the track, in percent.
     */
    void onBufferingUpdate(int percent);

    /**
     * Something outside the app (headphones unplugged) asks playback to pause.
     */
    void onPauseRequested();
}
