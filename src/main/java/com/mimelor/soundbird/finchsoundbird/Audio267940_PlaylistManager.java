/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each result as a broadcast. onHandleIntent picks the work by action. Load
 * reads a file through PlaylistLoader, checks its age and stores the result as the static current
 * playlist. Expand builds a new playlist from four string-array resources on top of that playlist
 * and can then save it, and save writes the current playlist out. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context. Cancel is acted on in
 * onStartCommand on the main thread, which flags the running loader or expander.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mimelor.soundbird.finchsoundbird.Playlist.PlaylistExpander;
import com.mimelor.soundbird.finchsoundbird.Playlist.PlaylistLoader;
import com.mimelor.soundbird.finchsoundbird.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * This class runs on a separate thread, to load, expand, and save playlists.
 * Background processing avoids blocking the UI when processing large playlists
 * 
 * It communicates via explicit intents to start, and broadcasts to deliver results.
 * 
 * This has the following Intent actions external callers can call:
 * 
 *   ACTION_LOAD
 *   ACTION_EXPAND (works on the current playlist)
 *   ACTION_SAVE
 *   ACTION_CANCEL
 *
 */
public class Audio267940_PlaylistManager extends IntentService 
{	
	// SHARED PREFERENCES
	
	private static final String PLAYLIST_MGR_PREFS_NAME = "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager";
	/**
	 * Key for the status enum's name() in the shared preferences file; readStatus turns it back
	 * with valueOf.
	 */
	private static final String PLAYLIST_STATUS         = "STATUS";
	
	// INTENT ACTIONS
	
	public static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND 
		= "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.EXPAND"; 
	/**
	 * Takes effect in onStartCommand as soon as it is delivered, rather than waiting behind
	 * earlier intents in the worker queue.
	 */
	public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.CANCEL";
	
	// EXTRA NAMES
	
	public static final String EXTRA_FILENAME 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds for ACTION_LOAD; zero or a negative value turns the age check off,
	 * and an absent extra means one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the PlaylistStatus name on error and not-loaded broadcasts, so receivers can tell
	 * STALE from NOT_FOUND and similar cases.
	 */
	public static final String EXTRA_STATUS 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
	/**
	 * Read for ACTION_EXPAND unless EXTRA_FILENAME is the empty string; the expanded playlist is
	 * then saved under that filename.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * This and the next three extras are string-array resource IDs that default to 0. An ID of 0
	 * makes Resources.getStringArray throw NotFoundException, so expand callers must supply all
	 * four.
	 */
	public static final String EXTRA_FILES_RES_ID 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Set on the expanded broadcast and on expand error broadcasts when a base playlist exists.
	 */
	public static final String EXTRA_PLAYLIST_ID 
		= "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
		
	// BROADCASTED INTENT ACTIONS
	
	public static final String ACTION_PLAYLIST_LOADED
		= "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when loading finished without a playlist and without cancellation; EXTRA_STATUS holds
	 * the reason loadPlaylist set.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED
		= "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED
		= "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED
		= "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent for an empty load filename, for cancelled loads and expands, and for failed expands and
	 * saves.
	 */
	public static final String ACTION_ERROR
		= "com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The worker thread writes this field while onDestroy reads it on the main thread, hence
	 * volatile; broadcastError copies it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by ACTION_CANCEL and never cleared, so later load or expand intents handled by the
	 * same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent load or save loader so the main thread can mark it CANCELLED while the
	 * worker thread uses it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static, so a playlist loaded during one service run is still there for a later expand or
	 * save after the service has stopped.
	 */
	private static Playlist currentPlaylist;
	
	// =========================================================================
	
	public Audio267940_PlaylistManager() 
	{
	    // IntentService uses this name for its worker thread.
	    super("Audio267940_PlaylistManager");
    }	
	
	/**
	 * Returns a playlist only when the file loads and passes the age check; every other path
	 * returns null after setting a status that gives the reason.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillis )
	{
		Playlist playlist = null;
		Playlist result   = null;
		
		// Stored in the field before loading starts, so a cancel arriving mid-load can reach it.
		loader = new PlaylistLoader();
		if ( loader == null )
		{ 			
			return result;
		}
			
		try
		{			
			// Check modification date; ignore if too old.
			
			long now = System.currentTimeMillis();
			
			loader.load( this, filename );
			// On cancellation the status is left at LOADING here; onHandleIntent then replaces it
			// with CANCELLED_LOADING.
			if ( loader.isCancelled() || loader.hasFailed() )
			{
				// Cancelled or failed
				if ( ! loader.isCancelled() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				return result; 
			}			
			
			// Calculate how old the modified date is
			long ageMillis = now - loader.lastModified;
			// A negative age means a modification time in the future, which also counts as stale.
			// For example, with now 1000 and lastModified 1500 the age is -500, giving STALE. With
			// a limit of 86400000 and an age of 90000000 the file is also STALE.
			if ( maxAgeMillis > 0 
			&&   ( ageMillis < 0 || ageMillis > maxAgeMillis ) )
			{
				setStatus( PlaylistStatus.STALE ); 
			}
			else
			{
				// Only a fresh file is turned into a playlist; a stale file is read but then
				// dropped.
				playlist = loader.createPlaylist( this );
			    result   = playlist;
			    setStatus( PlaylistStatus.FRESH );
			}				
		}
		catch ( FileNotFoundException e )
		{
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// give NOT_FOUND rather than ERROR_LOADING.
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch ( IOException e ) 
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		} 
		
		return result;
	}
	
	/**
	 * Reads the persisted status, not an instance field, so any context can call it. A status left
	 * by a stopped service stays until the next setStatus.
	 */
	static boolean isLoading( ContextWrapper contextWrapper )
	{   
        boolean result = false;
        
        switch ( readStatus( contextWrapper ) )
        {
        	case LOADING:
        	case EXPANDING:
        		result = true;
        		break;
        }
        
        return result;
	}
	
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
        return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also returns true during EXPANDING, because an expand can end with a save.
	 */
	static boolean isSaving( ContextWrapper contextWrapper )
	{
		
		PlaylistStatus status = readStatus( contextWrapper );
        boolean result = false;
        
        switch ( status )
        {
        	case SAVING:
        	case EXPANDING:
        		result = true;
        		break;
        }
        
        return result;
	}
	
	/**
	 * @return the playlist that expanding and saving work on
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the playlist that ACTION_EXPAND and ACTION_SAVE work on.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet. valueOf throws if the stored text is not a
	 * PlaylistStatus name; setStatus stores name(), so its values read back unchanged.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs 
			= contextWrapper.getSharedPreferences( 
					  PLAYLIST_MGR_PREFS_NAME
					, MODE_PRIVATE );
		
		if ( sharedPrefs != null 
		  && sharedPrefs.contains( PLAYLIST_STATUS ) )
		{
			status = PlaylistStatus.valueOf( sharedPrefs.getString( PLAYLIST_STATUS
										             , PlaylistStatus.UNKNOWN.name() ) );
		}
		
		return status;
	}
	
	/**
	 * Null playlist, null or empty filename, or an IOException from save all end in ERROR_SAVING
	 * and an error broadcast. Success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist != null 
		&&   filename != null && ! "".equals( filename ) )
		{				
			setStatus( PlaylistStatus.SAVING );
			
			// Replacing the loader field lets onDestroy see this save; it leaves the loader alone
			// while the status is SAVING.
			loader = new PlaylistLoader( playlist );
			if ( loader == null )
			{
				return;
			}
			try
			{				
				loader.save( this, filename );				
				// The status is written before the broadcast, so a receiver that calls isSaving
				// already sees the save as finished.
				setStatus( PlaylistStatus.SAVED );
				
				Intent saveIntent = new Intent();
				saveIntent.setAction( ACTION_PLAYLIST_SAVED );
				saveIntent.addCategory( Intent.CATEGORY_DEFAULT );
				saveIntent.putExtra( EXTRA_FILENAME, filename );
				sendBroadcast( saveIntent );		
				
				// Returning here skips the shared error path below.
				return;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		// Invalid arguments or saving failed
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Updates the field and shared preferences. commit() writes synchronously on the calling
	 * thread, so readStatus sees the new value once this returns.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		
		SharedPreferences sharedPrefs 
		= getSharedPreferences( PLAYLIST_MGR_PREFS_NAME
							  , MODE_PRIVATE );
		if ( sharedPrefs == null )
		{
			return;
		}
		
		SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
		if ( sharedPrefsEditor == null )
		{
			return;
		}
		
		sharedPrefsEditor.putString( PLAYLIST_STATUS, status.name() );	
		
		sharedPrefsEditor.commit();
	}
	
	/**
	 * Reads the status field, so each caller sets the status first. Null filename or playlist ID
	 * is left out of the intent.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction( ACTION_ERROR );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		errorIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) 
		{		
			errorIntent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) 
		{		
			errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		sendBroadcast( errorIntent );
	}
	
	// -------------------------------------------------------------------
	// IntentService callbacks
		
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
	
	/**
	 * Runs when IntentService stops. A running or pending load is cancelled by setting its state,
	 * and a running or pending expand is cancelled too; a loader in the middle of a save is not.
	 */
	@Override
	public void onDestroy()
	{			
		// If we are loading, stop it, but not while saving.
		
		if ( status != PlaylistStatus.SAVING 
		&&   loader != null && ( loader.isRunning() || loader.isPending() ) )
		{
			loader.state = LoaderState.CANCELLED;
		}
		
		// If we are expanding, stop it
		
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread. Statuses set here overwrite each other in the order the intents
	 * were queued.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) 
	{	
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				// Set before the filename is checked, so isLoading is true from the start of the
				// intent.
				setStatus( PlaylistStatus.LOADING );
				
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				
				// Default maximum age: one day
				final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS
						                                     , 86400000L );		
				if ( filename == null || "".equals( filename ) )
				{
					// Error loading
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );				
					return;
				}
				
		    	// The caller is expected to have a broadcast receiver to get the result.
				
		    	boolean gotResults = false;
		    	Playlist playlist 
		    		= loadPlaylist( filename
		    						, maxAgeMillis );
		    	// Checked after loadPlaylist returns; any one of the three cancel flags turns the
		    	// result into CANCELLED_LOADING, even if a playlist was built.
		    	if ( cancelled 
		    	  || ( loader != null && loader.isCancelled() )
		    	  || ( expander != null && expander.isCancelled() ) )
		    	{
		    		setStatus( PlaylistStatus.CANCELLED_LOADING );
		    		broadcastError( filename, null );
		    	}
		    	else
		    	{		 
		    		if ( playlist != null )
		    		{
		    			gotResults = true;
		    			if ( gotResults )
		    			{		    			
		    				Intent loadedIntent = new Intent();
		    				loadedIntent.setAction( ACTION_PLAYLIST_LOADED );
		    				loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    				// Stored before the broadcast, so receivers that call
		    				// getCurrentPlaylist get the new playlist.
		    				setCurrentPlaylist( playlist );
		    				loadedIntent.putExtra( EXTRA_FILENAME, filename );
		    				sendBroadcast( loadedIntent );
		    			}
		    		}
		    		else 
		    		{ 		
		    			Intent notLoadedIntent = new Intent();
		    			notLoadedIntent.setAction( ACTION_PLAYLIST_NOT_LOADED );
		    			notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    			notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
		    			notLoadedIntent.putExtra( EXTRA_FILENAME, filename );		    		
		    			sendBroadcast( notLoadedIntent );
		    		}
		    	} // end: not cancelled
		    		    	
			} // end: load action 
			else if ( ACTION_EXPAND.equals( action ) )
			{				
				setStatus( PlaylistStatus.EXPANDING );
				
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				// The base playlist comes from an earlier load, expand or setCurrentPlaylist; with
				// none, the else branch reports ERROR_EXPANDING without IDs.
				Playlist basePlaylist = getCurrentPlaylist();
				if ( basePlaylist != null )
				{
					String baseID = basePlaylist.id;
				
			    	final int filesResID   
			    		= intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			    	final int titlesResID  
			    		= intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			    	final int decrsResID   
			    		= intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			    	final int trkTypesResID 
			    		= intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );		
			    	
			    	final String filename
			    		= intent.getStringExtra( EXTRA_FILENAME );
			    	// A null filename passes this test too, so saveAfterExpanding can be true with
			    	// no filename; savePlaylist then reports ERROR_SAVING.
			    	if ( ! "".equals( filename ) )
			    	{
				    	saveAfterExpanding 
				    		= intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );	    	
			    	}
			    	
			    	// Checked once before expanding; a cancel that arrives during expansion is
			    	// caught by expander.isCancelled below.
			    	if ( cancelled )
			    	{
			    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
			    		broadcastError( null, basePlaylist.id );
			    		return;
			    	}
			    	else if ( basePlaylist != null )
			    	{
				    	Resources resources = getResources();
				        if ( resources != null )
				        {				        	
				        	// Stored in the field before expanding so onStartCommand and onDestroy
				        	// can cancel it.
				        	expander = new PlaylistExpander( basePlaylist.id
				        									  , basePlaylist.title );   
				        	if ( expander != null )
				        	{
					    		String[] files    = resources.getStringArray( filesResID );
					    		String[] titles   = resources.getStringArray( titlesResID );
					    		String[] decrs    = resources.getStringArray( decrsResID );
					    		String[] trkTypes = resources.getStringArray( trkTypesResID );
					    			    				    		
					    		// The expanded playlist takes its folder and source from the base playlist.
					    		expander.folder = basePlaylist.folder;
					    		expander.source = basePlaylist.source;
					    		// expand returns an object whose build() yields the new playlist,
					    		// which takes its ID from that object rather than from baseID.
					    		expandedPlaylist = expander.expand( files, titles, decrs, trkTypes )
					    								   .build();	        		
				        	}
				        }
			    	}
		    	
					// A cancel wins over a built playlist: the playlist is dropped and
					// CANCELLED_EXPANDING is reported.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, baseID );	    		    		
					}
			    	else if ( expandedPlaylist != null )
			    	{
						setStatus( PlaylistStatus.EXPANDED );
						
		    			if ( expandedPlaylist != null )
		    			{		    			
		    				Intent loadedIntent = new Intent();
		    				loadedIntent.setAction( ACTION_PLAYLIST_EXPANDED );
		    				loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    				// The expanded playlist replaces the base one, so a later ACTION_SAVE
		    				// or ACTION_EXPAND works on it.
		    				setCurrentPlaylist( expandedPlaylist );
		    				loadedIntent.putExtra( EXTRA_PLAYLIST_ID
		    						             , expandedPlaylist.id );
		    				sendBroadcast( loadedIntent );
		    			}
		    			
					    // The save reports its own SAVED or error broadcast after the EXPANDED
					    // one.
					    if ( saveAfterExpanding )
					    {
					    	savePlaylist( expandedPlaylist
					    				, filename );
					    }				
			    	}
			    	else 
			    	{
			    		// Reached when resources or the expander were null, so no playlist was
			    		// built.
			    		setStatus( PlaylistStatus.ERROR_EXPANDING );
			    		broadcastError( null, baseID );
			    	}				
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
	    				
			} // end: expand action
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );
								
				final String filename = intent.getStringExtra( EXTRA_FILENAME );				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist( getCurrentPlaylist()
							, filename );				
			} // end: save action	
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread for each start before the intent is queued, which lets cancel act
	 * during long work. super still queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			if ( ACTION_CANCEL.equals( action ) )
			{
				cancelled = true;
				if ( loader != null )
				{
					loader.state = LoaderState.CANCELLED;
				}
				if ( expander != null )
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which checks the loader and expander
				// again.
				stopSelf();
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}
}
