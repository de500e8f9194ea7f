package com.mimelor.soundbird.finchsoundbird;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor (the current index), a play order that shuffle mode reorders,
 * and the repeat mode that decides what happens at either end.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the cursor moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /** Play order in shuffle mode: order[k] is the index of the k-th track to play. */
    private int[] order;
    private int currentIndex = -1;

    public Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = new ArrayList<>(items);
        this.order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of this very item, else of the first item with its uri; -1 if absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return i;
            }
        }
        return item == null ? -1 : indexOf(item.uri);
    }

    /** The index of the first item with this uri; -1 if absent. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the list itself keeps its order. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled, new Random());
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves the cursor to the next track in play order. At completion in ONE_TRACK mode the
     * cursor stays. Past the last track it wraps in ALL_TRACKS mode, else it stays.
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex >= 0) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves the cursor to the previous track in play order; before the first it wraps in
     * ALL_TRACKS mode, else it stays.
     * @return false when there is no previous track
     */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int delta) {
        int n = items.size();
        int pos = currentIndex < 0 ? (delta > 0 ? -1 : n) : position(currentIndex);
        int nextPos = pos + delta;
        if (nextPos < 0 || nextPos >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            nextPos = (nextPos + n) % n;
        }
        currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[nextPos] : nextPos;
        return true;
    }

    /** Where the index stands in the current play order. */
    private int position(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /** Same playlist: the same id and the same tracks in the same list order. */
    public boolean isSameAs(Playlist other) {
        if (other == null || items.size() != other.items.size()
                || (id == null ? other.id != null : !id.equals(other.id))) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** This very object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same playlist with the same shuffle order. */
    public boolean hasSameOrder(Playlist other) {
        return isSameAs(other) && Arrays.equals(order, other.order);
    }
}
