package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio267938_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.ERROR";
    /**
     * The extras use a different prefix from the actions, so senders must use these constants
     * rather than build the strings themselves.
     */
    public static final String EXTRA_FILENAME =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist without one.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker thread. Once set, it stays
     * true for the rest of this instance.
     */
    private volatile boolean cancelled;

    public Audio267938_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio267938_PlaylistManager");
    }

    /**
     * Returns the last playlist that was loaded or expanded by a {@code PlaylistManager}.
     *
     * @return the current {@link Playlist} or {@code null}.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the most recent playlist status from the shared preferences.
     *
     * @param context the {@code Context} in which to get the shared preferences.
     * @return the value of the {@code status} property or {@link PlaylistStatus#UNKNOWN UNKNOWN}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This file and key must match setStatus. The status is stored so the static checks below
        // work without a service instance.
        SharedPreferences preferences = context.getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws if the stored text is not a PlaylistStatus name, so renaming a
            // constant breaks reading older stored values.
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads a playlist from the specified file name and returns it, if fresh.
     * Sets the status to {@code FRESH}, {@code STALE}, {@code NOT_FOUND} or
     * {@code ERROR_LOADING}.
     *
     * @param fileName the name of the file to load, without path information.
     * @param maxAge the maximum age (in milliseconds) for the file before it is
     * considered to be stale.
     * @return the loaded {@code Playlist} or {@code null}.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // Stays null when the file is stale, missing or unreadable, or when the loader is
        // cancelled or failed.
        Playlist result = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to its age.
                long referenceTime = System.currentTimeMillis();
                fileHandler.load(this, fileName);
                // A failed load is stored as ERROR_LOADING. A cancelled load sets no status here,
                // and the caller stores the cancelled status.
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // Must be within maximum age to be considered fresh
                    long age = referenceTime - fileHandler.lastModified;
                    // A maxAge of zero or less turns the check off. A timestamp in the future (age
                    // < 0) counts as stale. With maxAge 86400000 and a file 25 hours old, age is
                    // 90000000, so the result is STALE and no playlist is built.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the specified playlist using the file name provided. If saving
     * fails an {@code Intent} with the action {@code BROADCAST_ERROR} is
     * broadcast. If the save is successful, an {@code Intent} with the action
     * {@code BROADCAST_PLAYLIST_SAVED} is broadcast.
     *
     * @param playlist the non-null {@code Playlist} to save.
     * @param fileName the non-empty file name to use for the saved playlist.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name falls through to ERROR_SAVING and the error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces fileHandler, so a later cancel or onDestroy acts on this saving
            // loader.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, fileName);
                // SAVED is stored before the broadcast, so receivers that call readStatus already
                // see it.
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(savedIntent);
                // Returning here skips the error path below.
                return;
            } catch (IOException err) {
                err.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets the status of the current playlist management task and remembers
     * this status in the shared preferences.
     *
     * @param newStatus the updated status of the current playlist from the
     * {@code PlaylistStatus} enum.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows.
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent with the action {@code BROADCAST_ERROR} and the
     * current task status. May include the optional file name or playlist ID
     * where the error occurred.
     *
     * @param fileName the name of the file where the error occurred
     * or {@code null}.
     * @param playlistId the ID for the playlist where the error occurred or
     * {@code null}.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status as it is now, so callers set the error status before calling.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Tests whether an expander task is in progress.
     *
     * @param context the {@code Context} in which to read the shared preferences.
     * @return {@code true} if expanding, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Tests whether a loader or expander task is in progress.
     *
     * @param context the {@code Context} in which to read the shared preferences.
     * @return {@code true} if loading or expanding, {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);
        return PlaylistStatus.LOADING == thisStatus
            || PlaylistStatus.EXPANDING == thisStatus;
    }

    /**
     * Tests whether a save task or an expand task is in progress. (The expand
     * task can end with a save.)
     *
     * @param context the {@code Context} in which to read the shared preferences.
     * @return {@code true} if saving or expanding, {@code false} otherwise.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving because an expand may end with a save.
        PlaylistStatus thisStatus = readStatus(context);
        return PlaylistStatus.SAVING == thisStatus
            || PlaylistStatus.EXPANDING == thisStatus;
    }

    /**
     * Override base class behaviour.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels any active task handlers when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancel the loader unless saving
        if (status != PlaylistStatus.SAVING) {
            // During a save, fileHandler holds the loader created by savePlaylist. Skipping it
            // while SAVING lets the write go on.
            if (fileHandler != null
                && (fileHandler.isPending() || fileHandler.isRunning())) {
                // The loader is cancelled by setting its state, while the expander uses cancel().
                fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles an intent that arrives at the {@code PlaylistManager} service.
     * <p>Ignores no intent or unsupported intent action values.</p>
     * <p>Performs different tasks based on the intent data supplied:</p>
     * <ul>
     * <li>Loader: data is a file name; optional max age for cached playlist.</li>
     * <li>Expander: all task data is obtained using the {@code currentPlaylist}.</li>
     * <li>Save: data is a file name; uses the {@code currentPlaylist}.</li>
     * </ul>
     *
     * @param intent the {@code Intent} supplied to {@code startService}. The
     * {@code Intent.action} property must be one of the supported actions:
     * {@code ACTION_LOAD}, {@code ACTION_EXPAND}, {@code ACTION_SAVE}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist result = loadPlaylist(fileName, maxAge);

                    // Cancellation check
                    if (cancelled
                        || (fileHandler != null && fileHandler.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        // Cancellation wins even over a fresh result, which is then dropped and
                        // not made current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (result != null) {
                        // Fresh playlist loaded successfully
                        if (result != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only by a fresh load that was not
                            // cancelled.
                            currentPlaylist = result;
                            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Load failed; status already set by the loader
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // Reached when the file name is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so this task works on one playlist even if setCurrentPlaylist
                // replaces it meanwhile.
                Playlist unexpanded = currentPlaylist;
                Playlist result = null;
                String expandedId = null;
                String saveFileName = null;
                boolean save = false;
                if (unexpanded != null) {
                    expandedId = unexpanded.id;
                    // A missing resource ID extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so all four extras must be supplied.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int infoId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both a non-empty name and the flag. A null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    save = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        // No need to continue
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {
                        if (unexpanded != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                                if (expander != null) {
                                    String[] items = resources.getStringArray(filesId);
                                    String[] titles = resources.getStringArray(titlesId);
                                    String[] infos = resources.getStringArray(infoId);
                                    String[] types = resources.getStringArray(typesId);
                                    // The constructor takes only the id and title, so the other
                                    // properties of the unexpanded playlist are copied here.
                                    expander.folder = unexpanded.folder;
                                    expander.source = unexpanded.source;
                                    result = expander.expand(items, titles, infos, types).build();
                                }
                            }
                        }
                    }
                }

                // Cancellation check
                if (unexpanded != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedId);
                } else if (result != null) {
                    // After EXPANDED, a requested save moves the status on to SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (result != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing it here means a later ACTION_SAVE writes the expanded
                        // playlist.
                        currentPlaylist = result;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(expandedIntent);
                    }

                    // Save if requested
                    if (save) {
                        // Save the expanded playlist
                        savePlaylist(result, saveFileName);
                    }
                } else {
                    // Expand failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Also reached when there was no current playlist, in which case the playlist
                    // ID is null.
                    broadcastError(null, expandedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Override base class behaviour to test whether the {@code onHandleIntent}
     * intent handler should be stopped.
     * <p>Informs the task handler that it must cancel a loader or expand
     * operation if the intent arrived with an action of {@code ACTION_CANCEL}.</p>
     *
     * @param intent the same intent passed to {@code startService}.
     * @param flags additional information about the request.
     * @param startId a unique ID that can be used to distinguish between
     * multiple entrances to the same method.
     * @return the same result as the base class {@code onStartCommand}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action =  intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Run through to mark CANCELLED
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service
                stopSelf();
            }
        }
        // The base call queues the intent for onHandleIntent, including ACTION_CANCEL, which does
        // nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
