package com.welladex.player_music;

import com.welladex.model.VideoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks to play and which one is current. The play order is the list's own, or a shuffled
 * one that starts at the track that was current when shuffle was switched on.
 */
public class PlaybackQueue {

    private final ArrayList<VideoItem> tracks = new ArrayList<>();
    private final ArrayList<Integer> order = new ArrayList<>();
    private int position;
    private boolean shuffled;

    public void setTracks(List<VideoItem> items, int index) {
        tracks.clear();
        tracks.addAll(items);
        resetOrder();
        position = index;
        setShuffled(shuffled);
    }

    public List<VideoItem> getTracks() {
        return tracks;
    }

    /**
     * The current track, or null when the queue is empty.
     */
    public VideoItem getCurrentTrack() {
        return tracks.isEmpty() ? null : tracks.get(order.get(position));
    }

    public void moveTo(int index) {
        position = order.indexOf(index);
    }

    /**
     * Rebuilds the play order, keeping the current track current.
     */
    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
        if (tracks.isEmpty()) {
            return;
        }
        Integer current = order.get(position);
        resetOrder();
        if (shuffled) {
            order.remove(current);
            Collections.shuffle(order);
            order.add(0, current);
            position = 0;
        } else {
            position = current;
        }
    }

    private void resetOrder() {
        order.clear();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Steps to the next track in play order. Past the last one it wraps round when the mode
     * repeats; otherwise it stays and returns null.
     */
    public VideoItem moveToNext(MusicPlayer.Mode mode) {
        if (tracks.isEmpty()) {
            return null;
        }
        if (position + 1 < order.size()) {
            position++;
        } else if (repeats(mode)) {
            position = 0;
        } else {
            return null;
        }
        return getCurrentTrack();
    }

    /**
     * Steps to the previous track in play order. Before the first one it wraps round to the last
     * when the mode repeats; otherwise the first track stays current.
     */
    public VideoItem moveToPrevious(MusicPlayer.Mode mode) {
        if (tracks.isEmpty()) {
            return null;
        }
        if (position > 0) {
            position--;
        } else if (repeats(mode)) {
            position = order.size() - 1;
        }
        return getCurrentTrack();
    }

    private static boolean repeats(MusicPlayer.Mode mode) {
        return mode == MusicPlayer.Mode.REPEAT || mode == MusicPlayer.Mode.SHUFFLE_AND_REPEAT;
    }
}
