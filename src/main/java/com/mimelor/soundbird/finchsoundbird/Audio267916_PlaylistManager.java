/*
 * Handles playlist LOAD, EXPAND and SAVE requests one after another on the IntentService worker
 * thread, choosing the work from the intent action. Each step records a PlaylistStatus in a
 * volatile field and commits it to a private SharedPreferences file, so the static isLoading,
 * isSaving and isExpanding helpers can query progress from other components. Outcomes go out as
 * broadcasts carrying FILENAME, PLAYLIST_ID or STATUS extras. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND builds on and SAVE writes out. CANCEL is caught
 * on the main thread in onStartCommand.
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

public class Audio267916_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing here clears it, so once it is set, later LOAD and EXPAND requests in the same
     * instance report a cancelled status.
     */
    private volatile boolean cancelled = false;

    //Current status of the manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    //Holds IO manager
    private volatile Playlist.PlaylistLoader storage = null;

    //Async playlist expander
    private volatile  Playlist.PlaylistExpander expander = null;

    //Current, in-memory playlist
    private static Playlist currentPlaylist = null;

    /**
     * @see android.app.IntentService#IntentService(String)
     */
    public Audio267916_PlaylistManager() {
        super("Audio267916_PlaylistManager");
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until LOAD, EXPAND or setCurrentPlaylist has stored a playlist in this process.
        return currentPlaylist;
    }

    /**
     * Returns null unless the file opens, is not empty and is fresh. A cancelled load leaves the
     * status at LOADING. Otherwise the status becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        // A new loader is made for each load and kept in the field, so onStartCommand and
        // onDestroy can flag it as CANCELLED from the main thread while load runs.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.hasFailed() && !storage.isCancelled()) {
                    //Check file age if we have a maximum age setting
                    long age = now - storage.lastModified;
                    // A maxAge of zero or less turns the check off. With the one-day default of
                    // 86400000 ms, a file modified 25 hours earlier gives an age of 90000000, so
                    // the status becomes STALE and null is returned. A negative age, from a
                    // modification time later than now, also counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN if none is stored. A stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in setStatus, or every query here sees only
        // UNKNOWN.
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once. Otherwise the playlist is
     * wrapped in a new loader that replaces the storage field. Success ends with SAVED and a
     * PLAYLIST_SAVED broadcast carrying the filename; an IOException ends with ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field is set first because sendErrorBroadcast reads it, so a broadcast sent right
        // after this call reports the new status.
        this.status = status;

        SharedPreferences sp = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                //Set execution state
                e.putString("STATUS", status.name());
                // commit() writes synchronously, so a readStatus call made after this returns
                // already sees the new value.
                e.commit();
            }
        }
    }

    /**
     * The current status is always included; the filename and playlist ID extras are added only
     * when non-null, so receivers must allow for their absence.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
   }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSaving, so while an expand runs
        // both helpers return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is flagged only while it is pending or running, by setting its state field
        // directly; a finished loader keeps its final state.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            //Cancel any unfinished read or write, unless we are saving
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.action.LOAD".equals(action)) {
                // The status is committed before any work starts, so isLoading returns true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
                // Without this extra, files older than 86400000 ms, which is one day, are treated
                // as stale.
                long maxAge = intent.getLongExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING through an
                // ERROR broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    Intent broadcastIntent;
                    // Cancellation is checked after loadPlaylist returns and overrides any result.
                    // It covers the CANCEL flag, a loader flagged CANCELLED, or a cancelled
                    // expander left over from an earlier EXPAND. Because && binds tighter than ||,
                    // each null check pairs only with its own call.
                    if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
                        //Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else {
                        // On success the status stays at the FRESH value set in loadPlaylist; no
                        // separate loaded status is written.
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                //to ensure immediate availability to any clients
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }

            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist already in memory. With none loaded, it reports
                // ERROR_EXPANDING with neither a filename nor an ID.
                Playlist baseplaylist = currentPlaylist;
                if (baseplaylist != null) {
                    String playlistId = baseplaylist.id;
                    // Each array ID defaults to 0, which is never a valid resource ID, so callers
                    // must supply all four or getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename passes this test, because "".equals(null) is false. With the
                    // save extra set, save becomes true, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    Playlist playlist = null;
                    Intent broadcastIntent;
                    // A cancel that arrived before this point skips expansion and is reported with
                    // the base playlist's ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, baseplaylist.id);
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(baseplaylist.id, baseplaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The base playlist's folder and source are copied onto the
                                // expander before expand runs.
                                expander.folder = baseplaylist.folder;
                                expander.source = baseplaylist.source;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        //cancellation before expanding has already been reported above
                    } else if (expander != null && expander.isCancelled()) {
                        //include the case where the expansion was cancelled before returning
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            //to ensure immediate availability to any clients
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // savePlaylist moves the status to SAVING and then to SAVED or
                        // ERROR_SAVING, so an expand that also saves ends with SAVED rather than
                        // EXPANDED.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when no playlist was built and no cancellation was seen, for
                        // example when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }

            }   else if ("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is in memory; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.action.CANCEL".equals(action)) {
                //Do nothing; cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for every start intent, before super queues it for the worker. This
     * lets CANCEL reach a loader or expander that onHandleIntent is still using. The CANCEL intent
     * is still queued afterwards and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.Audio267916.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
