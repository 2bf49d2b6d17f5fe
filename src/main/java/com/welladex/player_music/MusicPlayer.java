/*
 * Plays a queue of local audio files through one MediaPlayer, loading each track with reset,
 * setDataSource and a synchronous prepare in playCurrent. The queue decides the order, and the
 * mode field (shuffle and repeat as two independent halves) is passed to it on each step. Every
 * move that lands on a track goes through playCurrent and then start, and natural completion
 * advances the same way. A main-thread handler drives a once-a-second progress report to the
 * listener for as long as playback runs.
 */
package com.welladex.player_music;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.welladex.model.VideoItem;

import java.util.List;

/**
 * Plays the queue's tracks one after another with android.media.MediaPlayer and reports to the
 * listener of the screen that shows it.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    public enum Mode {
        NORMAL, SHUFFLE, REPEAT, SHUFFLE_AND_REPEAT
    }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final PlaybackQueue queue = new PlaybackQueue();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Mode mode = Mode.NORMAL;
    private PlayerListener listener;
    /**
     * True only after prepare succeeded for the current track; every call that needs a prepared
     * media player checks it.
     */
    private boolean prepared;
    /**
     * The last volume in percent, applied again after each new track is prepared.
     */
    private int volume = 100;

    /**
     * Reports whole seconds once a second and reposts itself only while playing, so a pause ends
     * the chain at its next run; 65432 ms reports 65.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getCurrentPosition() / 1000);
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    public MusicPlayer() {
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public PlayerListener getListener() {
        return listener;
    }

    public PlaybackQueue getQueue() {
        return queue;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isPlaying() {
        // prepared is checked first, so the media player is not asked about playback before a
        // track has loaded.
        return prepared && mediaPlayer.isPlaying();
    }

    /**
     * Volume in percent of full.
     */
    public void setVolume(int percent) {
        volume = percent;
        // The integer percent becomes a 0 to 1 gain for both channels; 50 gives 0.5f.
        mediaPlayer.setVolume(percent / 100f, percent / 100f);
    }

    public void seekTo(int millis) {
        if (prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    /**
     * Queues the tracks and plays the one at index.
     */
    public void play(List<VideoItem> tracks, int index) {
        queue.setTracks(tracks, index);
        playCurrent();
    }

    public void playAt(int index) {
        queue.moveTo(index);
        playCurrent();
    }

    /**
     * There are three cases: pause when playing, resume when a prepared track is paused, and
     * otherwise load and play the current queue track (nothing loaded yet, or the last load
     * failed).
     */
    public void togglePlay() {
        if (isPlaying()) {
            pause();
        } else if (prepared) {
            start();
        } else {
            playCurrent();
        }
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    public void next() {
        // It only reloads when the queue moved; at the end of the queue without repeat, nothing
        // changes.
        if (queue.moveToNext(mode) != null) {
            playCurrent();
        }
    }

    public void previous() {
        // At the first track without repeat, the queue returns that same track, so it restarts
        // from the beginning.
        if (queue.moveToPrevious(mode) != null) {
            playCurrent();
        }
    }

    public void toggleShuffle() {
        // Flips the shuffle half of the mode and keeps the repeat half.
        switch (mode) {
            case NORMAL:
                mode = Mode.SHUFFLE;
                break;
            case SHUFFLE:
                mode = Mode.NORMAL;
                break;
            case REPEAT:
                mode = Mode.SHUFFLE_AND_REPEAT;
                break;
            case SHUFFLE_AND_REPEAT:
                mode = Mode.REPEAT;
                break;
        }
        // The queue rebuilds its play order so that the current track stays current.
        queue.setShuffled(mode == Mode.SHUFFLE || mode == Mode.SHUFFLE_AND_REPEAT);
    }

    public void toggleRepeat() {
        // Flips only the repeat half; the queue needs no rebuild because the mode is read at each
        // step.
        switch (mode) {
            case NORMAL:
                mode = Mode.REPEAT;
                break;
            case REPEAT:
                mode = Mode.NORMAL;
                break;
            case SHUFFLE:
                mode = Mode.SHUFFLE_AND_REPEAT;
                break;
            case SHUFFLE_AND_REPEAT:
                mode = Mode.SHUFFLE;
                break;
        }
    }

    private void playCurrent() {
        VideoItem track = queue.getCurrentTrack();
        if (track == null) {
            return;
        }
        // Cleared before loading, so a failed load leaves the player in the not-prepared state
        // that togglePlay retries from.
        prepared = false;
        try {
            // A media player that already held a source must be reset before a new data source can
            // be set.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(track.getPath());
            // This prepare is synchronous and blocks the calling thread until the file is ready.
            mediaPlayer.prepare();
            prepared = true;
            setVolume(volume);
        } catch (Exception e) {
            Log.e("MusicPlayer", "cannot play " + track.getPath(), e);
        }
        // The listener hears of the track change even when the load failed, but playback starts
        // only after a successful prepare.
        if (listener != null) {
            listener.onTrackChanged(track);
        }
        if (prepared) {
            start();
        }
    }

    private void start() {
        mediaPlayer.start();
        if (listener != null) {
            listener.onStarted();
        }
        // Any pending tick is dropped first, so a resume never runs two tick chains at once.
        handler.removeCallbacks(progressTick);
        handler.postDelayed(progressTick, 1000);
    }

    /**
     * At the end of a track the next one plays; at the end of the queue playback stops unless
     * the mode repeats.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the tick, then moves on in the current mode; onStopped is called only when the
        // queue has no next track.
        handler.removeCallbacks(progressTick);
        if (queue.moveToNext(mode) != null) {
            playCurrent();
        } else if (listener != null) {
            listener.onStopped();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }
}
