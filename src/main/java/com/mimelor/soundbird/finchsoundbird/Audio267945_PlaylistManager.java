package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work in onHandleIntent runs one intent at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. Status is also kept in shared preferences, so the static
 * queries can read it without a service instance.
 */
public class Audio267945_PlaylistManager extends IntentService {

    // Statics.
    private static Playlist currentPlaylist;
    
    // Members.
    private volatile Playlist.PlaylistLoader storageTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Volatile because the main thread sets these and the worker thread reads them. Nothing shown
     * resets cancelled, so it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio267945_PlaylistManager() {
        super("Audio267945_PlaylistManager");
    }

    // Returns the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Attempt to load the specified playlist into memory.
    // A playlist will be "fresh" if it is younger than the max age value (ms)
    // given by the caller. A playlist will be loaded regardless of
    // age if the max age is zero.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
        // Returns null when the playlist is stale, missing, failed or cancelled; the stored status
        // tells which.
        Playlist playlist = null;

        storageTask = new Playlist.PlaylistLoader();
        if(storageTask != null) {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first or
            // NOT_FOUND would never be set.
            try {
                // Taken before the load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();

                storageTask.load(this, filename);
                
                if (!storageTask.isCancelled() && !storageTask.hasFailed()) {
                    // With a max age of 86400000 and a file modified 90000000 ms earlier, the age
                    // is over the limit, so it is STALE. A negative age, meaning a future modified
                    // date, is also stale. A max age of zero or less loads regardless of age.
                    final long playlistAge = now - storageTask.lastModified;
                    // Age is unknown, if last modified date is invalid.
                    if ((maxAgeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillis))) {
                        // The playlist is stale. No further action for now.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // The playlist is either fresh or we don't care about its age.
                        playlist = storageTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (storageTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            // Playlist doesn't exist.
            catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
            // Playlist exists but loading must have failed.
            catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
        }

        return playlist;
    }

    // Reads the last stored status.
    static PlaylistStatus readStatus(ContextWrapper cw){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences name and key as setStatus; the two must stay in sync.
        SharedPreferences prefs = cw.getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager", MODE_PRIVATE);
        if(prefs != null){
            if(prefs.contains("STATUS")){
                final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored name matches no constant, so renaming a constant
                // breaks reading previously stored values.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    // Give the specified playlist to this service as the current playlist.
    static void setCurrentPlaylist(final Playlist playlist){
        currentPlaylist = playlist;
    }
    
    // Save the specified playlist to disk under the specified name.
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Verify we have something to save.
        if((playlist == null) || (filename == null) || "".equals(filename)){
            // Nothing to save, so this is an error.
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null filename means the broadcast carries no FILENAME extra.
            broadcastError(filename, null);
            return;
        }
        
        // While the status is SAVING, onDestroy leaves the storage task alone.
        setStatus(PlaylistStatus.SAVING);
        
        // Save the playlist to disk.
        storageTask = new Playlist.PlaylistLoader(playlist);
        if(storageTask == null) {
            return;
        }
        try {
            // On IOException this falls through to the ERROR_SAVING broadcast below.
            storageTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Send a "playlist saved and available" broadcast.
            final Intent resultIntent = new Intent();
            resultIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(resultIntent);
            return;
        }
        catch (IOException e) { e.printStackTrace(); }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    // Set our status.
    private void setStatus(final PlaylistStatus status){
        // Set the field first, because broadcastError reads it straight after.
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager", MODE_PRIVATE);
        if(prefs != null){
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the static status queries see the new value once
                // this returns.
                editor.commit();
            }
        }
    }

    // Generic error broadcast.
    private void broadcastError(final String filename, final String playlistId){
        final Intent resultIntent = new Intent();
        resultIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.ERROR");
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(resultIntent);
    }
    
    // True while the stored status says a playlist is being expanded.
    static boolean isExpanding(final ContextWrapper cw){
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    // True while the stored status says a playlist is being loaded or expanded.
    static boolean isLoading(final ContextWrapper cw){
        final PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as both loading and saving, since an expansion may end in a save.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    // True while the stored status says a playlist is being saved or expanded.
    static boolean isSaving(final ContextWrapper cw){
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Tell the tasks we don't want them any more.
        if ((status != PlaylistStatus.SAVING) && (storageTask != null) &&
			(storageTask.isPending() || storageTask.isRunning())) {
            // Only a loader that is not saving is cancelled here; a save in progress is not marked
            // cancelled.
            storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }
    
    // Handle a request to do work.
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.LOAD".equals(action)) {

            // Stored before validation, so a bad request shows LOADING briefly and then
            // ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            
            // Which playlist do we want to load?
            final String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            
            // The default max age is 86400000 ms, which is 24 hours; pass 0 to load regardless of
            // age.
            final long maxAgeMillis = intent.getLongExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
            
            if((filename == null) || "".equals(filename)){
                // Nothing to load, so this is an error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked before the null result, so a cancelled load reports CANCELLED_LOADING and
            // not NOT_LOADED. An expander left from an earlier EXPAND can also trigger this.
            if (cancelled || ((storageTask != null) && storageTask.isCancelled()) ||
					((expandTask != null) && expandTask.isCancelled())) {
                // Loading was cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {

                // Send a "playlist not loaded" broadcast.
                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra says why: STALE, NOT_FOUND or ERROR_LOADING.
                resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
                resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(resultIntent);
            } else if(playlist != null) {

                // Send a "playlist loaded and available" broadcast.
                final Intent resultIntent = new Intent();
                resultIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_LOADED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced only when a load succeeds.
                currentPlaylist = playlist;
                resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(resultIntent);
            }
            
        } else if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.EXPAND".equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            
            Resources res = null;
            Playlist oldPlaylist = null;
            Playlist newPlaylist = null;
            int filesArrayId = 0;
            int titlesArrayId = 0;
            int descriptionsArrayId = 0;
            int trackTypesArrayId = 0;
            String filename = null;
            boolean saveCurrentPlaylist = false;
            
            // Get some stuff from our intent and current playlist.
            oldPlaylist = currentPlaylist;
            // EXPAND works on the current playlist; without one it fails with no extras.
            if(oldPlaylist != null){
                filesArrayId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesArrayId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsArrayId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesArrayId = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
                
                // An empty filename disables saving. A null filename still allows it, and
                // savePlaylist then reports ERROR_SAVING.
                if(!"".equals(filename)){
                    saveCurrentPlaylist = intent.getBooleanExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
            } else {
                // Nothing to expand, so this is an error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // Expand the playlist.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                res = getResources();
                if(res != null){
                    // The new playlist keeps the old id, title, folder and source; only the
                    // tracks come from the four resource arrays.
                    expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if(expandTask != null){
                        final String[] files          = res.getStringArray(filesArrayId),
                                       titles         = res.getStringArray(titlesArrayId),
                                       descriptions   = res.getStringArray(descriptionsArrayId),
                                       trackTypes     = res.getStringArray(trackTypesArrayId);
                        expandTask.source    = oldPlaylist.source;
                        expandTask.folder    = oldPlaylist.folder;
                        newPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Verify the expansion succeeded.
            if (cancelled || ((expandTask != null) && expandTask.isCancelled())) {
                // It was cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            } else if(newPlaylist != null){
                // Expansion succeeded. Do we want to save it?
                setStatus(PlaylistStatus.EXPANDED);
                if(newPlaylist != null) {
                    // Send a "playlist expanded and available" broadcast.
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the save below, so SAVE_AFTER_EXPANDING writes the expanded
                    // playlist. The expanded broadcast goes out before saving starts.
                    currentPlaylist = newPlaylist;
                    resultIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    sendBroadcast(resultIntent);
                }
                if(saveCurrentPlaylist){
                    savePlaylist(newPlaylist, filename);
                }
            }else{
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylist.id);
            }
            
        }else if("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.SAVE".equals(action)){
            
            // SAVE writes whatever playlist is current; with none, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
            
        }else if("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.CANCEL".equals(action)){
            
            // Nothing to do here; onStartCommand handles cancellation.
            
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            // Handled here on the main thread because a queued intent would wait behind the
            // running job. stopSelf then leads to onDestroy.
            if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if(storageTask != null) {
                    storageTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expandTask != null) {
                    expandTask.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
