package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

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

    /**
     * Expandable means the resource arrays list tracks that the playlist manager has to expand
     * (at least one track). Otherwise the activity builds the playlist right away from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        return res.getStringArray(typesRes).length > 0 && res.getStringArray(filesRes).length > 0;
    }

    /**
     * Called first when an activity syncs its playlist with the service's. Nothing depends on its
     * effect, so it does nothing.
     */
    public static void sync() {
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files directory. A manager
     * cancels it from the main thread by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** When the file was last written (epoch ms); set by load and save. */
        public long lastModified;

        /** The playlist to save, or the one load read. */
        private Playlist playlist;

        /** A loader that reads a playlist. */
        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file (a name without a path). A missing file throws FileNotFoundException, a
         * read error IOException; an empty or malformed file leaves the loader failed.
         */
        public void load(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                lastModified = context.getFileStreamPath(fileName).lastModified();
                byte[] buffer = new byte[4096];
                for (int n; state != LoaderState.CANCELLED && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                moveTo(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                moveTo(LoaderState.FAILED);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist a successful load read. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor to the file (a name without a path). */
        public void save(Context context, String fileName) throws IOException {
            moveTo(LoaderState.RUNNING);
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
            lastModified = context.getFileStreamPath(fileName).lastModified();
            moveTo(LoaderState.FINISHED);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load ended without a playlist: empty file, wrong format or a read error. */
        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel request set from the main thread stays. */
        private void moveTo(LoaderState next) {
            for (LoaderState current = state; current != LoaderState.CANCELLED; current = state) {
                if (STATE.compareAndSet(this, current, next)) {
                    return;
                }
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description)
                        .put("type", item.type == null ? null : item.type.name()));
            }
            return new JSONObject().put("id", p.id).put("title", p.title)
                    .put("source", p.source.name()).put("folder", p.folder)
                    .put("currentIndex", p.currentIndex).put("playbackState", p.playbackState.name())
                    .put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                items.add(new AudioItem(text(t, "uri"), text(t, "title"), text(t, "description"),
                        AudioItem.TrackType.parse(text(t, "type"))));
            }
            Playlist p = new Playlist(text(json, "id"), text(json, "title"), items);
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.folder = text(json, "folder");
            p.setCurrentIndex(json.getInt("currentIndex"));
            p.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            return p;
        }

        /** A string value; null when absent (put drops null values). */
        private static String text(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from the four parallel string arrays of the resources: files, titles,
     * descriptions and track types. Asset tracks lie in the "sounds" folder of the assets, unless
     * a folder was set. A manager may cancel it from the main thread while expand runs.
     */
    public static class PlaylistExpander {

        /** Becomes the playlist's id. */
        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Class name of the activity that owns the playlist. */
        public String ownerClass;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistExpander, PlaylistLoader.LoaderState>
                STATE = AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class,
                        PlaylistLoader.LoaderState.class, "state");

        /** An activity's expander; the context is not kept. */
        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /** Adds the tracks the four string-array resources list, right away. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one track per entry of the parallel arrays; stops when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.TrackType.parse(types[i]));
                if (item.isAsset() && folder == null) {
                    folder = "sounds";
                }
                items.add(item);
            }
            STATE.compareAndSet(this, PlaylistLoader.LoaderState.RUNNING,
                    PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        /** The playlist with the tracks added so far, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(key, title, items);
            playlist.source = source;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
