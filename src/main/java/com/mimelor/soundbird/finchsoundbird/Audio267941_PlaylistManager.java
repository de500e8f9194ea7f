/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome through a broadcast. Every stage is written through
 * setStatus both to a volatile field and to a private SharedPreferences file, so other components
 * can poll it with readStatus, isLoading, isExpanding and isSaving. The static currentPlaylist
 * links the actions: a successful load or expand stores its result there, and expand and save read
 * from it, so expand needs an earlier load. Cancel intents are caught in onStartCommand on the
 * main thread, ahead of the queue, and they flip flags that the worker thread checks.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mimelor.soundbird.finchsoundbird.Playlist.PlaylistExpander;
import com.mimelor.soundbird.finchsoundbird.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267941_PlaylistManager extends IntentService {

    /**
     * PREFIX builds the action and broadcast names and is also the SharedPreferences file name for
     * the status. Extras use the separate EXTRA_PREFIX, so senders must use these constants rather
     * than build the strings themselves.
     */
    private static final String PREFIX = "com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mimelor.soundbird.finchsoundbird.PlaylistManager";

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * Static so it outlives a single service instance; the getter and setter below let other
     * classes read or replace it between intents.
     */
    private  static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private volatile boolean cancelled;

    /**
     * In-memory copy of the last stored status; broadcastError and the not-loaded broadcast send
     * its name, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @SuppressWarnings("WeakerAccess")
    public Audio267941_PlaylistManager() {
        super("Audio267941_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the loader reports cancel or error, when the file is missing or
     * unreadable, or when it is stale. In the first case the status is left as it was for a
     * cancel and set to ERROR_LOADING for an error.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so the age is measured from when loading
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                // ERROR_LOADING is stored before the early return; a cancel returns without
                // touching the status, leaving LOADING for onHandleIntent to replace.
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;

                // Example: with maxAge 86400000 and a file modified 25 hours ago, age is 90000000,
                // which exceeds the limit, so the result is STALE. A timestamp in the future gives
                // a negative age, which is also STALE. A maxAge of 0 or less turns the age check
                // off.
                long age = now - playlistLoader.lastModified;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same file and key that setStatus writes. valueOf throws
        // IllegalArgumentException if the stored text is not the name of an enum constant.
        SharedPreferences statusStore = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (statusStore != null && statusStore.contains("STATUS")) {
            String res = statusStore.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(res);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a save requested before any load, and a null or empty filename
        // both end as ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) return;

        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast goes out, so a receiver that calls readStatus
            // sees the final state.
            setStatus(PlaylistStatus.SAVED);
            final Intent r = new Intent();
            r.setAction(Audio267941_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            r.addCategory(Intent.CATEGORY_DEFAULT);
            r.putExtra(Audio267941_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(r);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statusStore = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (statusStore != null) {
            final SharedPreferences.Editor editor = statusStore.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the next step runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent r = new Intent();
        r.setAction(Audio267941_PlaylistManager.BROADCAST_ERROR);
        r.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status that was set just before the call, so receivers can tell which stage
        // failed.
        r.putExtra(Audio267941_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) r.putExtra(Audio267941_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null) r.putExtra(Audio267941_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(r);
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @SuppressWarnings("WeakerAccess")
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand may
        // be followed by a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A running loader is not cancelled while the status is SAVING, so a save in progress is
        // allowed to finish. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default of 24 hours

                // An empty or missing filename fails at once with ERROR_LOADING, without creating
                // a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist result = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist that finished loading
                // is still discarded once a cancel has arrived.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else {

                    if (result != null) {

                        if (result != null) {
                            final Intent b = new Intent();
                            b.setAction(Audio267941_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new playlist.
                            currentPlaylist = result;
                            b.putExtra(Audio267941_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(b);
                        }
                    } else {
                      final Intent b = new Intent();
                      b.setAction(Audio267941_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                      b.addCategory(Intent.CATEGORY_DEFAULT);
                      // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                      b.putExtra(Audio267941_PlaylistManager.EXTRA_STATUS, status.name());
                      b.putExtra(Audio267941_PlaylistManager.EXTRA_FILENAME, filename);
                      sendBroadcast(b);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load or expand; with none, it
                // fails with ERROR_EXPANDING and no playlist id.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String originalPlaylistId = original.id;

                Playlist result = null;

                final Resources resources = getResources();

                // Each resource id defaults to 0 when its extra is missing, so callers are
                // expected to supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the later save off. A null filename still passes this
                // test and then fails inside savePlaylist as ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A cancel that arrived before the work started stops here, and the error
                // broadcast carries the original playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null && resources != null) {

                    if (resources != null) {
                        // The expander takes the original id and title and inherits its folder and
                        // source, so the expanded playlist keeps the same identity.
                        playlistExpander = new PlaylistExpander(original.id,original.title);
                        if (playlistExpander != null) {
                            String[] resourceFiles = resources.getStringArray(filesResId);
                            String[] resourceTitles = resources.getStringArray(titlesResId);
                            String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
                            String[] resourceTrackTypes = resources.getStringArray(trackTypesResId);

                            playlistExpander.folder = original.folder;
                            playlistExpander.source = original.source;

                            // The four arrays are passed as parallel lists to expand, and build
                            // produces the new playlist.
                            result = playlistExpander.expand(
                                resourceFiles,
                                resourceTitles,
                                resourceDescriptions,
                                resourceTrackTypes).build();
                        }
                    }
                }

                // A cancel during expansion wins over any result, matching the load branch.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (result != null) {
                        final Intent b = new Intent();
                        b.setAction(Audio267941_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        b.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, and
                        // the broadcast carries its id.
                        currentPlaylist = result;
                        b.putExtra(Audio267941_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(b);
                    }

                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, and each step sends its
                    // own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is reached in the queue,
                // which may be the result of a load or an expand queued earlier.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Handle cancel immediately without waiting for queued intents
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, so a load or expand already
            // running on the worker thread is flagged and the service is asked to stop. The
            // cancelled flag stays set for the rest of this instance's life.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }

        // Every intent, including a cancel, is still passed to super, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
