/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, and handles
 * each request in the order it arrives. LOAD reads a file through a PlaylistLoader, checks how old
 * the file is and stores the resulting Playlist in the static currentPlaylist. EXPAND and SAVE
 * take that stored playlist. EXPAND builds a new one from four string-array resources and can then
 * save it. Each step writes its status to shared preferences before it broadcasts a result, so
 * receivers and the static status helpers read the new state. A CANCEL request is intercepted in
 * onStartCommand on the main thread: it sets a flag and flags the live loader and expander while a
 * worker job may still be running.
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

// playlist manager
//
// loads, expands and saves playlists in response to Intents sent to it with startService()
// the action and extras of each Intent say what to do
//
// Audio267942.PlaylistManager stores its own status in shared preferences
// Audio267942.PlaylistManager provides the static methods readStatus(), isExpanding(), isLoading() and isSaving()
// for other classes to check the current status of Audio267942.PlaylistManager

public class Audio267942_PlaylistManager extends IntentService {

    // use volatile to ensure visibility across multiple threads
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so that onStartCommand and onDestroy can cancel an expansion that is still
     * running.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and PLAYLIST_NOT_LOADED
     * copy it into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by CANCEL in onStartCommand and read on the worker thread before
     * and after a load or an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio267942_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Audio267942_PlaylistManager");
    }

    // getters
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    // static helpers
    static PlaylistStatus readStatus(ContextWrapper iContextWrapper) {
        // Stays UNKNOWN when the preferences have never had a STATUS written.
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus, or readers never see the
        // service's status.
        SharedPreferences sp = iContextWrapper.getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String sps = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string is an enum name(), so a stored name that the enum no longer
                // has makes valueOf throw IllegalArgumentException.
                ps = PlaylistStatus.valueOf(sps);
            }
        }
        return ps;
    }

    static boolean isExpanding(ContextWrapper iContextWrapper) {
        return (readStatus(iContextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper iContextWrapper) {
        PlaylistStatus ps = readStatus(iContextWrapper);
        // EXPANDING counts as loading, and isSaving counts it as saving as well, so during an
        // expansion both helpers return true.
        return ((ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper iContextWrapper) {
        PlaylistStatus ps = readStatus(iContextWrapper);
        return ((ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING));
    }

    // setters
    static void setCurrentPlaylist(Playlist iPlaylist) {
        // LOAD and EXPAND replace this playlist again when they succeed.
        currentPlaylist = iPlaylist;
    }

    private void setStatus(PlaylistStatus iStatus) {
        // The field is set first so that a later broadcastError reads the new status.
        status = iStatus;
        // write PlaylistManager status to shared preferences
        SharedPreferences sp = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("STATUS", iStatus.name());
                // commit() writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                ed.commit();
            }
        }
    }

    // private helper methods
    private Playlist loadPlaylist(String iFilename, long iMaxAgeMs) {
        // Only a fresh, fully read file gives a non-null result; NOT_FOUND, STALE, ERROR_LOADING
        // or a cancel all return null.
        Playlist l = null;
        // Stored in the field so that a CANCEL arriving on the main thread can mark this loader
        // cancelled during the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, iFilename);
                // A failed read sets ERROR_LOADING. A cancelled read returns null and leaves the
                // status unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.lastModified;
                    // A maximum age of zero or less turns the check off. With the default 86400000
                    // and a file modified 2 hours earlier, fileAge is 7200000 and the file is
                    // FRESH; a modification time in the future gives a negative age and counts as
                    // STALE.
                    if ((iMaxAgeMs <= 0L) || ((fileAge >= 0L) && (fileAge <= iMaxAgeMs))) {
                        l = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // the file exists but is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, so a PLAYLIST_NOT_LOADED receiver can tell
                // it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return l;
    }

    /**
     * Always runs on the worker thread, called from SAVE or after an EXPAND; it leaves SAVED or
     * ERROR_SAVING as the final status.
     */
    private void savePlaylist(Playlist iPlaylist, String iFilename) {
        // save the playlist to the specified file
        // save in progress will be cancelled if service receives ACTION_CANCEL
        if ((iPlaylist == null) || (iFilename == null) || ("".equals(iFilename))) {
            // The filename, even when null, is passed on; broadcastError then simply leaves the
            // FILENAME extra out.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(iFilename, null);
        }
        else {
            // SAVING is set before the loader is replaced, so onDestroy sees SAVING and does not
            // mark this save cancelled.
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist to be written, replacing any loader left from an
            // earlier load.
            loader = new Playlist.PlaylistLoader(iPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, iFilename);
                    // SAVED is reached only when save returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast PLAYLIST_SAVED to all receivers that are registered for it
                    Intent i = new Intent();
                    i.setAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", iFilename);
                    // The saved broadcast carries only the filename, not the playlist.
                    sendBroadcast(i);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(iFilename, null);
                }
            }
        }
    }

    /**
     * Sends the status already set by the caller, so each caller runs setStatus before this; the
     * FILENAME and PLAYLIST_ID extras are added only when not null.
     */
    private void broadcastError(String iFilename, String iPlaylistId) {
        // broadcast ERROR to all receivers that are registered for it
        Intent i = new Intent();
        i.setAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
        if (iFilename != null) {
            i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", iFilename);
        }
        if (iPlaylistId != null) {
            i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", iPlaylistId);
        }
        sendBroadcast(i);
    }

    // lifecycle callbacks
    @Override
    public void onCreate() {
        // called once when the IntentService is created (i.e. at the time of the first startService())
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // called once when the IntentService is destroyed
        if (status != PlaylistStatus.SAVING) {
            // The loader is left alone while a save is in progress, so destroying the service does
            // not mark a running save cancelled; the expander is cancelled in every case.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // called for each Intent passed to startService()
        if (intent == null) {
            // A null Intent is ignored and leaves the stored status unchanged.
            return;
        }
        final String action = intent.getAction();
        if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            Playlist l = null;
            final String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            // number of milliseconds in 24 hours is: 24 * 60 * 60 * 1000 = 86400000
            long maxAgeInMilliseconds = intent.getLongExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A missing or empty filename fails at once, without creating a loader.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                l = loadPlaylist(filename, maxAgeInMilliseconds);
                // at this point the loading operation may have been interrupted, e.g. if ACTION_CANCEL was received
                if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                    if (l != null) {
                        if (l != null) {
                            // broadcast PLAYLIST_LOADED to all receivers that are registered for it
                            Intent i = new Intent();
                            i.setAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers get it
                            // through getCurrentPlaylist.
                            currentPlaylist = l;
                            i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                    else {
                        // broadcast PLAYLIST_NOT_LOADED to all receivers that are registered for it
                        Intent i = new Intent();
                        i.setAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra carries whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or LOADING after a cancelled read.
                        i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                }
                else {
                    // Reached when CANCEL arrived during the load; the error broadcast keeps the
                    // filename.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        // expand
        else if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;
            // The static is copied into a local so the whole expansion works on one playlist even
            // if setCurrentPlaylist is called meanwhile.
            Playlist cpl = currentPlaylist;
            String id = null;
            if (cpl != null) {
                // The id is kept in a local so the error broadcasts further down can report it.
                id = cpl.id;
                // A missing extra gives 0, and getStringArray throws Resources.NotFoundException
                // for an id that does not exist, so all four resource extras must be sent.
                int filesResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving after the expansion. A null filename still
                // reads the flag, and savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpand = (!"".equals(filename)) ? intent.getBooleanExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                // The flag is checked before any resource is read, so an earlier CANCEL stops the
                // expansion here.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, cpl.id);
                    return;
                }
                else if (cpl != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so CANCEL or
                        // onDestroy can reach it. The id and title go into the constructor.
                        expander = new Playlist.PlaylistExpander(cpl.id, cpl.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy basic playlist info from currentPlaylist to the PlaylistExpander
                            expander.folder = cpl.folder;
                            expander.source = cpl.source;
                            // expand
                            p = expander.expand(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    // expand was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // pass playlist id back, no filename
                    broadcastError(null, id);
                }
                else if (p != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (p != null) {
                        // broadcast PLAYLIST_EXPANDED to all receivers that are registered for it
                        Intent i = new Intent();
                        i.setAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast,
                        // which carries only its id.
                        currentPlaylist = p;
                        i.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        sendBroadcast(i);
                    }
                    // The save runs after the expanded broadcast, so the status goes EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(p, filename);
                    }
                }
                else {
                    // Reached when the resources or the expander were null, so no playlist was
                    // built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // pass playlist id back, no filename
                    broadcastError(null, id);
                }
            }
            else {
                // With no current playlist the id is still null, so this error broadcast has
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        }
        else if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist stores SAVING again, or ERROR_SAVING when the playlist is null or the
            // filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            final Playlist p = currentPlaylist;
            final String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            savePlaylist(p, filename);
        }
        else if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    /**
     * Runs on the main thread for every startService call, so CANCEL takes effect while the worker
     * thread may still be inside a load or an expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // this is called before onHandleIntent() as PlaylistManager is an IntentService
        // so we can set cancelled here before onHandleIntent() is called
        boolean stop = false;
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The state is set directly on the loader's field; the loading code then sees
                    // isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stop = true;
            }
            if (stop) {
                // stopSelf leads to onDestroy, which also cancels a pending or running expander.
                stopSelf();
            }
        }
        // Every Intent, CANCEL included, is still passed to the IntentService queue;
        // onHandleIntent does nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
