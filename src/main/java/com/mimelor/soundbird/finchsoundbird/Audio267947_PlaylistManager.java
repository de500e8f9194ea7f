package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent handles one queued intent at a time on a worker thread,
 * while onStartCommand runs on the main thread; the volatile fields are how the two threads see
 * each other.
 */
public class Audio267947_PlaylistManager extends IntentService {
    // Actions:
    public static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.CANCEL";

    // Broadcasts:
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.ERROR";

    // Extras:
    public static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A long extra; when absent the 24h default applies, and zero or a negative value turns the
     * age check off in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is empty; a missing filename still reaches savePlaylist, which
     * then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() of the status at the moment the broadcast was built.
     */
    public static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";

    // Maximum album age:
    private static final long MAX_ALBUM_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24h

    // Playlist SharedPreference file:
    private static final String PLAYLISTMANAGER_PREFS = "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager";

    // State key in the SharedPreference file:
    public static final String STATUS = "STATUS";

    // The static playlist object:
    private static Playlist currentPlaylist;

    // Track state, so we can cancel long-running operations:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save; loadPlaylist and savePlaylist each replace it, and
     * cancellation sets its state field directly.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by ACTION_EXPAND and left in place afterwards, so the cancellation checks in
     * ACTION_LOAD may see an older expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Flag used by onHandleIntent to cancel when required:
    private volatile boolean cancelled;


    public Audio267947_PlaylistManager() {
        super("Audio267947_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * EXPANDING counts as loading, because the playlist is not usable until expansion finishes.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expansion may end with a save in the same
     * intent.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value, so it works without a service instance; a missing key gives
     * UNKNOWN. Only names written by writeStatus are expected, since valueOf throws
     * IllegalArgumentException for any other string.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences playlistPrefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if (playlistPrefs != null && playlistPrefs.contains(STATUS))
            readStatus = PlaylistStatus.valueOf(playlistPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return readStatus;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone, so only a load in progress is marked cancelled;
        // the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent is queued, so a cancel can interrupt a long operation in
        // onHandleIntent instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each action first writes a working status (LOADING, EXPANDING, SAVING) and then a final one,
     * so pollers of readStatus see the operation in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        Playlist pl;
        Resources res;
        String playlistId;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                long maxAgeMillis;

                writeStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_ALBUM_AGE_MILLISECS);

                // A missing or empty filename ends the load at once with ERROR_LOADING and an
                // error broadcast without EXTRA_FILENAME when it is null.
                if (filename == null || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    pl = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, so a playlist that
                    // loaded completely is still discarded as CANCELLED_LOADING if a cancel
                    // arrived meanwhile.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl == null) {
                        // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, including when the loader failed without throwing.
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastNotLoaded);
                    } else {
                        if (pl != null) {
                            Intent broadcastLoaded = new Intent();
                            broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful load; NOT_LOADED and
                            // error paths leave the previous playlist in place.
                            currentPlaylist = pl;

                            // Supply the filename of the loaded playlist:
                            broadcastLoaded.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcastLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                boolean savePlaylistAfterExpanding;
                String expandPlaylistFilename;

                writeStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held in currentPlaylist, so a successful
                // load or setCurrentPlaylist must come first.
                pl = currentPlaylist;

                if (pl == null) {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistId = pl.id;
                    expandedPlaylist = null;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an unknown id such as the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylistAfterExpanding = !"".equals(expandPlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began stops here; the early return
                    // skips the result checks below.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl == null || (res = getResources()) == null)
                        expandedPlaylist = null;
                    else {
                        playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if (playlistExpander == null)
                            expandedPlaylist = null;
                        else {
                            // Copy the playlist's properties to the expander:
                            String[] trackFilenames = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Only the tracks come from resources. The folder and source are
                            // copied from the current playlist.
                            playlistExpander.folder = pl.folder;
                            playlistExpander.source = pl.source;
                            expandedPlaylist = playlistExpander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }

                    // Cancellation wins over the result, so even a built playlist is dropped as
                    // CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist == null) {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        writeStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before listeners are
                            // told, so getCurrentPlaylist already returns it when they react.
                            currentPlaylist = expandedPlaylist;
                            broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastExpanded);
                        }

                        // Saving runs in the same intent, so the status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, and a SAVED or error broadcast follows the
                        // EXPANDED one.
                        if (savePlaylistAfterExpanding)
                            savePlaylist(expandedPlaylist, expandPlaylistFilename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                writeStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; a null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it is FRESH; every other outcome returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING in status for the caller to broadcast. Age is now minus
     * the file's lastModified, with now taken before the load. Example: maxAge 86,400,000 and a
     * file modified 3,600,000 ms earlier gives FRESH; one modified 90,000,000 ms earlier gives
     * STALE. A lastModified later than now gives a negative age, which is STALE unless maxAge is
     * zero or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loaded = null;
        long lastModified;

        if ((playlistFile = new Playlist.PlaylistLoader()) != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    lastModified = playlistFile.lastModified;
                    lastModified = now - lastModified;
                    if (maxAgeMillis <= 0 || (lastModified >= 0 && lastModified <= maxAgeMillis)) {
                        loaded = playlistFile.createPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                    } else
                        writeStatus(PlaylistStatus.STALE);
                } else
                    writeStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Wraps the playlist in a new loader and stores it in playlistFile, so a cancel can reach it
     * through the shared field; ends with either a SAVED or an error broadcast.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            Intent broadcastSaved;

            writeStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from an earlier load, which onDestroy then skips while
            // the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(pl);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    broadcastSaved = new Intent();
                    broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastSaved);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void writeStatus(PlaylistStatus update) {
        // The field is set first because broadcastError and the NOT_LOADED broadcast read it for
        // EXTRA_STATUS.
        status = update;
        SharedPreferences playlistPrefs;
        SharedPreferences.Editor editPlaylist = null;

        playlistPrefs = getSharedPreferences(PLAYLISTMANAGER_PREFS, MODE_PRIVATE);
        if (playlistPrefs != null)
            editPlaylist = playlistPrefs.edit();

        if (editPlaylist != null) {
            editPlaylist.putString(STATUS, update.name());
            // commit writes synchronously, so the stored status is in place before any broadcast
            // that follows it is sent.
            editPlaylist.commit();
        }
    }

    /**
     * Reports whatever status was last written, so callers must call writeStatus before this; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastError = new Intent();
        broadcastError.setAction(BROADCAST_ERROR);
        broadcastError.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastError);
    }
}
