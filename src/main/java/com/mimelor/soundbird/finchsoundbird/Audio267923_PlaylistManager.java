/*
 * Runs a background service that loads a playlist from a named file, expands the current playlist
 * from four string-array resources, and saves it back. Each request arrives as an intent action
 * and is handled one at a time in onHandleIntent. The result of a load or expand is kept in the
 * static currentPlaylist. Each step records a PlaylistStatus both in the status field and in
 * private shared preferences, which the static readStatus, isLoading, isExpanding and isSaving
 * read from other components. Results are sent as broadcasts (loaded, not loaded, expanded, saved
 * or error), and a CANCEL intent is acted on early in onStartCommand by setting flags that the
 * worker checks after loading and before and after expanding.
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

public class Audio267923_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives this service instance and is visible through getCurrentPlaylist. It is only
     * replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onHandleIntent assigns these on its worker thread, while onStartCommand and
     * onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared, so once it is set, every
     * later load or expand in this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status passed to setStatus. broadcastError and the not-loaded
     * broadcast read it, so it must be set before they run.
     */
    private volatile PlaylistStatus status;
    
    public Audio267923_PlaylistManager()
    {
        // The name given to IntentService names its worker thread. The status starts as UNKNOWN
        // here but is not written to preferences until the first setStatus call.
        super("Audio267923_PlaylistManager");
        
        status = PlaylistStatus.UNKNOWN;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when it loaded and is no older than the max age. Otherwise it
     * returns null with the status left at STALE, NOT_FOUND or ERROR_LOADING. A loader that
     * reports failure without throwing also gives ERROR_LOADING; a cancelled load leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String ai, long al)
    {
        Playlist l = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
        {
            return l;
        }
        
        try
        {
            // The time is taken before the load, so the age below is measured from when the
            // request started.
            long cur_millis = System.currentTimeMillis();
            playlistLoader.load(this, ai);
            
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
            {
                if (playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return l;
            }
            
            long delta = cur_millis - playlistLoader.lastModified;
            
            // With the one-day default al = 86400000, a file last modified 25 hours earlier gives
            // delta = 90000000 > al and is STALE. A lastModified in the future gives a negative
            // delta and is also STALE. An al of zero or less turns the age check off.
            if ((al > 0) && ((delta < 0) || (delta > al)))
            {
                setStatus(PlaylistStatus.STALE);
            }
            else
            {
                // The status becomes FRESH only here, after the playlist has been built.
                l = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        }
        
        catch (FileNotFoundException fe)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return l;
    }
    
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus ri = PlaylistStatus.UNKNOWN;
        
        // This is the same preferences file and key that setStatus writes, so any component with a
        // ContextWrapper can read the worker's progress.
        SharedPreferences shp = cw.getSharedPreferences(
            "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager",
            Context.MODE_PRIVATE);
        
        if ((shp != null) && shp.contains("STATUS"))
        {
            // A missing file or key yields UNKNOWN. Stored text that is not a PlaylistStatus name
            // makes valueOf throw IllegalArgumentException.
            ri = PlaylistStatus.valueOf(shp.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return ri;
    }
    
    static void setCurrentPlaylist(Playlist l)
    {
        currentPlaylist = l;
    }
    
    private void savePlaylist(Playlist l, String ai)
    {
        // Stays false for a null playlist, a null or empty filename, or an IOException. Each of
        // these ends in ERROR_SAVING and an error broadcast.
        boolean success = false;
        
        if ((l != null) &&
            (ai != null) && !"".equals(ai))
        {
            setStatus(PlaylistStatus.SAVING);
            
            playlistLoader = new Playlist.PlaylistLoader(l);
            if (playlistLoader == null)
            {
                return;
            }
            
            try
            {
                playlistLoader.save(this, ai);
                setStatus(PlaylistStatus.SAVED);
                
                // Sent only after save returns without throwing, with the filename as an extra.
                Intent saveSuccessIntent = new Intent();
                saveSuccessIntent.setAction(
                    "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveSuccessIntent.putExtra(
                    "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", ai);
                
                sendBroadcast(saveSuccessIntent);
                
                success = true;
            }
            
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }
        
        if (!success)
        {
            // The status is set before broadcastError because the broadcast copies the status
            // field into its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(ai, null);
        }
    }
    
    private void setStatus(PlaylistStatus e)
    {
        status = e;
        
        SharedPreferences shp = getSharedPreferences(
            "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager",
            Context.MODE_PRIVATE);
        
        if (shp != null)
        {
            SharedPreferences.Editor shpe = shp.edit();
            if (shpe != null)
            {
                shpe.putString("STATUS", e.name());
                // commit writes synchronously, so the new value is in preferences before any
                // broadcast that follows is sent.
                shpe.commit();
            }
        }
    }
    
    private void broadcastError(String af, String ak)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
            "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        errorIntent.putExtra(
            "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
        
        // The filename and playlist id extras are added only when non-null, so receivers must
        // allow for their absence.
        if (af != null)
        {
            errorIntent.putExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", af);
        }
        
        if (ak != null)
        {
            errorIntent.putExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", ak);
        }
        
        sendBroadcast(errorIntent);
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper cw)
    {
        PlaylistStatus es = readStatus(cw);
        
        if ((es == PlaylistStatus.LOADING) ||
            (es == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        
        else
        {
            return false;
        }
    }
    
    static boolean isSaving(ContextWrapper cw)
    {
        PlaylistStatus es = readStatus(cw);
        
        // EXPANDING also reports true here, as it does in isLoading.
        if ((es == PlaylistStatus.SAVING) ||
            (es == PlaylistStatus.EXPANDING))
        {
            return true;
        }
        
        else
        {
            return false;
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // A running load is marked cancelled on destroy, but not while the status is SAVING,
        // because savePlaylist reuses playlistLoader for the save.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent i)
    {
        // IntentService passes each queued intent here one at a time on its worker thread, so
        // load, expand and save never overlap within this service.
        if (i == null)
        {
            return;
        }
        
        String action = i.getAction();
        
        if ("com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is recorded before the filename is checked, so isLoading is true as soon as
            // work starts.
            setStatus(PlaylistStatus.LOADING);
            
            String ai = i.getStringExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            // Default maximum age of a saved playlist: one day
            long al = i.getLongExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS",
                86400000L);
            
            if ((ai == null) || "".equals(ai))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(ai, null);
                return;
            }
            
            Playlist l = loadPlaylist(ai, al);
            
            // Checked after loadPlaylist returns. Even a playlist that loaded is dropped and
            // reported as CANCELLED_LOADING if a CANCEL arrived meanwhile.
            if (cancelled ||
                ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                ((playlistExpander != null) && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(ai, null);
                return;
            }
            
            if (l != null)
            {
                if (l != null)
                {
                    Intent loadSuccessIntent = new Intent();
                    loadSuccessIntent.setAction(
                        "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Stored before the broadcast so receivers calling getCurrentPlaylist get the new
                    // playlist.
                    currentPlaylist = l;
                    
                    loadSuccessIntent.putExtra(
                        "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", ai);
                    
                    sendBroadcast(loadSuccessIntent);
                }
            }                
            
            else
            {
                // A null result with no cancel means loadPlaylist set STALE, NOT_FOUND or
                // ERROR_LOADING, and that status is sent in the STATUS extra.
                Intent loadFailureIntent = new Intent();
                loadFailureIntent.setAction(
                    "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                loadFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                loadFailureIntent.putExtra(
                    "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS",
                    status.name());
                loadFailureIntent.putExtra(
                    "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", ai);
                
                sendBroadcast(loadFailureIntent);
            }
        }
        
        else if ("com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion starts from the playlist kept by an earlier load or expand. Without one,
            // it fails at once.
            Playlist l = currentPlaylist;
            if (l == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            // The id is captured before expansion so that the error broadcasts below can still
            // name the playlist.
            String ak = l.id;
            
            // Each id defaults to 0 when its extra is missing, and 0 is not a valid resource id,
            // so callers must supply all four.
            int filesResId = i.getIntExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = i.getIntExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descsResId = i.getIntExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = i.getIntExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            
            String af = i.getStringExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            // An empty filename forces no save. A null filename still honours the flag and then
            // fails in savePlaylist with ERROR_SAVING.
            boolean saveAfterExpand = (("".equals(af)) ? false :
                i.getBooleanExtra(
                    "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            
            Playlist xl = null;
            
            // Cancellation is checked here before the resources are read, and again through the
            // expander afterwards.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, l.id);
                return;
            }
            
            else if (l != null)
            {
                Resources res = getResources();
                if (res != null)
                {
                    // The id and title go to the constructor. Folder and source are copied over
                    // below, so the expanded playlist keeps the current metadata.
                    playlistExpander = new Playlist.PlaylistExpander(l.id, l.title);
                    if (playlistExpander != null)
                    {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descs = res.getStringArray(descsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.folder = l.folder;
                        expander.source = l.source;
                        
                        xl = expander.expand(files, titles, descs, trackTypes).build();
                    }
                }
            }
            
            if ((playlistExpander != null) && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, l.id);
                return;
            }
            
            // xl also stays null when getResources returned null, and that case ends as
            // ERROR_EXPANDING.
            if (xl == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, ak);
                return;
            }
            
            // EXPANDED is set before the broadcast and before any save, so a following save moves
            // the status on to SAVING and then to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            
            if (xl != null)
            {
                Intent expandSuccessIntent = new Intent();
                expandSuccessIntent.setAction(
                    "com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Replaced before the broadcast, as in the load path, so receivers see the
                // expanded playlist.
                currentPlaylist = xl;
                
                expandSuccessIntent.putExtra(
                    "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID",
                    xl.id);
                
                sendBroadcast(expandSuccessIntent);
            }
            
            if (saveAfterExpand)
            {
                savePlaylist(xl, af);
            }
        }
        
        else if ("com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.action.SAVE".equals(action))
        {
            // SAVE writes whatever currentPlaylist holds. If nothing has been loaded or expanded
            // yet, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            String ai = i.getStringExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
            
            savePlaylist(currentPlaylist, ai);
        }
        
        else if ("com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.action.CANCEL".equals(action))
        {
            // Cancelling is handled in onStartCommand
            ;
        }
    }
    
    @Override
    public int onStartCommand(Intent i, int flags, int startId)
    {
        if (i != null)
        {
            String action = i.getAction();
        
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with an earlier request.
            if ("com.mimelor.soundbird.finchsoundbird.Audio267923.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(i, flags, startId);
    }
}
