/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and reports
 * each outcome by broadcast. The current status lives in a field and is also written to private
 * shared preferences, so other components can read it through readStatus and the is* helpers. A
 * load reads a file through a Playlist.PlaylistLoader and turns it down as stale when it is older
 * than a maximum age. An expand needs a playlist already set as current, builds a new one from
 * four string-array resources and can save it afterwards. Cancellation comes through
 * onStartCommand on the main thread, so the shared fields are volatile.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267922_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
    public static final String PREFS_NAME = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance: an EXPAND handled by a later instance still
     * finds the playlist that an earlier LOAD stored, and other classes reach it through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread. Nothing in this class resets it, so it stays set for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader most recently created by loadPlaylist or savePlaylist, so that
     * onStartCommand and onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the last value passed to setStatus, mirrored in preferences under PREF_STATUS;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio267922_PlaylistManager() {
        super("Audio267922_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so the write can finish; a pending or running
        // load is cancelled. The expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
                // Request cancellation of the pending load
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once instead of waiting behind an intent the worker thread is still handling.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are also passed on and queued; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 86,400,000 ms; a value of zero or less
                // turns off the staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                // A null or empty filename skips loading and reports ERROR_LOADING. broadcastError
                // adds the filename extra only when it is non-null, so an empty string is still
                // sent.
                if (filename != null && !"".equals(filename)) {

                    // Load the playlist
                    Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                    // If it looks like we've been cancelled successfully, give up
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        // If we got a playlist, notify
                        if (pl != null) {
                            if (pl != null) {
                                // Broadcast that we managed it
                                Intent msg = new Intent();
                                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is made current before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see it.
                                Audio267922_PlaylistManager.setCurrentPlaylist(pl);
                                msg.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(msg);
                            }

                            // Otherwise broadcast that we failed
                        } else {
                            // No playlist came back. EXTRA_STATUS carries what loadPlaylist
                            // recorded, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra(EXTRA_STATUS, status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(msg);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the current playlist, if any
                final Playlist pl = getCurrentPlaylist();
                if (pl != null) {

                    // Get extras specific to expansion
                    final String expandedPlaylistId = pl.id;
                    // All four ids must be supplied. A missing extra leaves 0, which
                    // Resources.getStringArray rejects with Resources.NotFoundException, and that
                    // exception is not caught here.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces shouldSave off. A null filename does not: with the
                    // save flag set, savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = "".equals(filename)
                            ? false
                            : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Do the expansion
                    Playlist expandedPl = null;
                    // Checked before any resource work, so a CANCEL received earlier stops the
                    // expansion without building anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander replaces the field each time, so onStartCommand and
                            // onDestroy cancel the one now running.
                            playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] types = res.getStringArray(typesId);
                                // Source and folder are copied from the current playlist so the
                                // expanded playlist keeps them.
                                playlistExpander.source = pl.source;
                                playlistExpander.folder = pl.folder;
                                expandedPl = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // If we got what looks like a successful expansion of the
                    // current playlist, set it as the current playlist, notify,
                    // and save it if requested
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else if (expandedPl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPl != null) {
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist is made current before the broadcast, as on
                            // load.
                            Audio267922_PlaylistManager.setCurrentPlaylist(expandedPl);
                            msg.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);
                            sendBroadcast(msg);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(expandedPl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Get extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the playlist
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled by the onStartCommand method
            }
        }
    }

    /**
     * Writes pl to filename through a new loader and broadcasts BROADCAST_PLAYLIST_SAVED. The
     * success path returns early, so the error reporting at the end runs only for a null playlist,
     * a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist pl, String filename) {
        final boolean playlistOK = (pl != null);
        final boolean filenameOK = (filename != null && !"".equals(filename));
        if (playlistOK && filenameOK) {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist
            playlistStore = new Playlist.PlaylistLoader(pl);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that we managed it
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_SAVED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(msg);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is
     * fresh. Otherwise it returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND;
     * after a cancelled load the status is left at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is read before loading, so the time the load takes does not add to the
                // file's age.
                final long timeNow = System.currentTimeMillis();
                playlistStore.load(Audio267922_PlaylistManager.this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

                    // If the file is older than required, consider it stale
                    boolean isStale = false;
                    // For example, a limit of 86,400,000 ms and a file modified 90,000,000 ms
                    // before timeNow give an age above the limit, so the file is stale. A negative
                    // age, from a modification time in the future, is stale too.
                    if (maxAgeMillisecs > 0) {
                        long lastModified = playlistStore.lastModified;
                        long fileAge = (timeNow - lastModified);
                        if (fileAge < 0 || fileAge > maxAgeMillisecs) {
                            isStale = true;
                        }
                    }
                    if (isStale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus call from another
     * component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the status before calling this. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(msg);
    }

    /**
     * Returns UNKNOWN when no status has been saved yet; otherwise returns whatever setStatus last
     * stored, possibly from a finished service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, as well as in isExpanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
