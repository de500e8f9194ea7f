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
 * <p>An {@link android.app.IntentService} subclass for handling asynchronous loading, 
 * expansion and saving of playlists in a background thread.</p>
 * <p>Whenever a {@link Playlist} object is loaded or expanded, it is returned via a 
 * {@link android.content.ContextWrapper#sendBroadcast(android.content.Intent) BroadcastIntent}. 
 * This {@code Playlist} object can then be obtained by using the {@link 
 * #getCurrentPlaylist} helper method.</p>
 * <p>The specific actions which this class supports are:</p>
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * <p>The specific broadcast actions which this class can produce are:</p>
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 * <p>Ordered broadcasts are not used.</p>
 * @see Playlist
 */
public class Audio267929_PlaylistManager extends IntentService {
    
//--------------
//  Constants
//--------------
    
    /**
	 * Default maxmimum age (in milliseconds) for a playlist to be loaded. Any older 
	 * playlists which exist on disk will not be loaded. This value is 24 hours.
	 */
    public static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	
//--------------------
//  Broadcast intents
//--------------------
	
	/**
	 * The broadcast action generated when a new {@link Playlist} has been loaded from disk.
	 * <p>Extra data:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME}.</li>
	 * </ul>
	 * <p>The {@code Playlist} object can be obtained via the {@link 
	 * #getCurrentPlaylist()} method.</p>
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The broadcast action generated when an attempt has been made to load a {@link 
	 * Playlist} from disk, but the attempt failed.
	 * <p>Extra data:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.STATUS}.</li>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME}.</li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The broadcast action generated when a {@link Playlist} has been expanded.
	 * <p>Extra data:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.PLAYLIST_ID}.</li>
	 * </ul>
	 * <p>The {@code Playlist} object can be obtained via the {@link 
	 * #getCurrentPlaylist()} method.</p>
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The broadcast action generated when a {@link Playlist} has been saved to disk.
	 * <p>Extra data:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME}.</li>
	 * </ul>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The broadcast action generated when an error has occurred during the handling 
	 * of an intent. The class of error can be determined from the status extra data.
	 * <p>Extra data:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.STATUS}.</li>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME} 
	 * (if known).</li>
	 * <li>A {@code String} value with the key ending {@code extra.PLAYLIST_ID} 
	 * (if known).</li>
	 * </ul>
	 */
	public static final String BROADCAST_ERROR = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.broadcast.ERROR";
	
	
//------------------------------------------
//  Intent actions and parameters (extras)
//------------------------------------------
	
	/**
	 * The intent action indicating a playlist should be loaded from disk.
	 * <p>Parameters/extras:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME}.</li>
	 * <li>A {@code long} value with the key ending {@code extra.MAX_AGE_MILLISECS} 
	 * (optional).</li>
	 * </ul>
	 */
	public static final String ACTION_LOAD = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.action.LOAD";
	/**
	 * The intent action indicating the current playlist should be expanded.
	 * <p>Parameters/extras:</p>
	 * <ul>
	 * <li>An {@code int} value with the key ending {@code extra.FILES_RES_ID}.</li>
	 * <li>An {@code int} value with the key ending {@code extra.TITLES_RES_ID}.</li>
	 * <li>An {@code int} value with the key ending {@code extra.DESCRIPTIONS_RES_ID}.</li>
	 * <li>An {@code int} value with the key ending {@code extra.TRACK_TYPES_RES_ID}.</li>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME} 
	 * (optional).</li>
	 * <li>A {@code boolean} value with the key ending {@code extra.SAVE_AFTER_EXPANDING} 
	 * (optional).</li>
	 * </ul>
	 */
	public static final String ACTION_EXPAND = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.action.EXPAND";
	/**
	 * The intent action indicating the current playlist should be saved to disk.
	 * <p>Parameters/extras:</p>
	 * <ul>
	 * <li>A {@code String} value with the key ending {@code extra.FILENAME}.</li>
	 * </ul>
	 */
	public static final String ACTION_SAVE = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.action.SAVE";
	/**
	 * The intent action indicating that the current playlist load/expand/save 
	 * operation should be cancelled.
	 */
	public static final String ACTION_CANCEL = 
			"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager.action.CANCEL";
	
	
//--------------
//  Attributes
//--------------
	
	// The currently loaded/expanded playlist. May be null in the case of an error, or if a 
	// playlist hasn't been loaded/expanded yet.
    private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread that runs onHandleIntent and read on the main thread in
	 * onStartCommand and onDestroy, so these fields are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, never reset. After a cancel, every later intent this instance handles
	 * is reported as cancelled or skips its expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value persisted by setStatus. broadcastError reads this field for its STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
//----------------------
//  Constructor/Methods
//----------------------
	
	/**
	 * Creates an {@code Audio267929_PlaylistManager} which runs on a background thread.
	 */
	public Audio267929_PlaylistManager() {
		// Names the worker thread on which onHandleIntent runs the queued intents one at a time.
		super("Audio267929_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * The loader field also holds the saver during a save, so the SAVING check leaves a write in
	 * progress alone. An expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel any operations that are in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || 
				loader.isRunning())) {
			// Loading is in progress (is not saving).
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// The flags are set before the superclass stops the worker, so an operation still running
		// sees them when it next checks.
		super.onDestroy();
	}
	
	/**
	 * On a cancel intent, attempts to cancel any current operations that are being 
	 * performed and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		// The intent can be null here. Only a non-null cancel intent is acted on.
		if (intent != null) {
			String action = intent.getAction();
			// A cancel is handled on the main thread rather than queued, because a queued cancel
			// would only run after the load or expand it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // Allows operations to be cancelled at points between 
								  // cancellable operations due to the delay in stopping 
								  // the thread/service.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Performs a load, expand or save operation on a background thread, broadcasting an 
	 * intent once the operation is complete.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle the intent.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set the current status.
				setStatus(PlaylistStatus.LOADING);
				
				// Load the extras.
				final String filename = intent.getStringExtra(
						"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
				// A missing extra gives 24 * 60 * 60 * 1000 = 86,400,000 ms. A value of 0 or less
				// turns the age check off.
				final long maxAge = intent.getLongExtra(
						"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						MAX_PLAYLIST_AGE_MILLISECS);
				
				// A null filename is passed on as is, so that error broadcast carries no FILENAME
				// extra.
				if (filename == null || "".equals(filename)) {
					// No filename for the playlist to be loaded.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
				else {
					// Attempt to load the file.
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back. The expander check also
					// covers one cancelled during an earlier expand on this instance.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						// Load and/or expand operation was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					else if (playlist != null) {
						// The playlist was loaded from disk. (Therefore, status has already 
						// been set to PlaylistStatus.FRESH.)
						// Broadcast and handle the BROADCAST_PLAYLIST_LOADED action.
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sendBroadcast so a receiver calling
							// getCurrentPlaylist() gets this playlist.
							Audio267929_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
					
					else {
						// Couldn't load the playlist, broadcast an error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						// A loader that failed without throwing also gives ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", 
								status.name());
						broadcastIntent.putExtra(
								"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", 
								filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				// Set the current status.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Load the extras.
				final Playlist playlist = Audio267929_PlaylistManager.currentPlaylist; 
						// The playlist to expand.
				final String filename;
				
				// Expansion always works on the shared current playlist. With none set, the error
				// broadcast carries neither a filename nor an ID.
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// All four IDs are needed. A missing one leaves 0, and getStringArray throws
					// Resources.NotFoundException for an ID that doesn't resolve.
					int filesResId = intent.getIntExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
					// Only an empty filename blocks the save here. A null filename passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
							false));
					
					// Attempt to expand the playlist.
					Playlist expandedPlaylist = null;
					
					// Set by an earlier cancel on this instance; no expander is created.
					if (cancelled) {
						// User pressed Cancel... skip over performing the expansion.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					}
					
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so onStartCommand or onDestroy
							// can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// Configure the expander.
								Playlist.PlaylistExpander currentExpander = expander;
								// Copies the source playlist's folder and source into the
								// expanded one.
								currentExpander.folder = playlist.folder;
								currentExpander.source = playlist.source;
								
								expandedPlaylist = currentExpander.expand(files, titles, descriptions, 
										trackTypes).build();
							}
						}
					}
					
					// A cancelled expansion is reported as such even if it produced a result.
					if (expander != null && expander.isCancelled()) {
						// User cancelled the expansion operation.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Uses the ID of the source playlist, since there may be no expanded one.
						broadcastError((String) null, playlistId);
					}
					
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast and handle the BROADCAST_PLAYLIST_EXPANDED action.
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist before the broadcast. A later save or
							// expand then works on the expanded one.
							Audio267929_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", 
									expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Save the expanded playlist, if indicated.
						if (saveAfterExpanding) {
							// The save result goes out as a separate SAVED or ERROR broadcast
							// after EXPANDED, and the status moves on to SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					
					else {
						// Couldn't expand the playlist, broadcast an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				// Set the current status.
				setStatus(PlaylistStatus.SAVING);
				
				// Load the extras.
				Playlist playlist = Audio267929_PlaylistManager.currentPlaylist;
				// A save always uses the shared current playlist. A missing playlist or filename
				// ends in ERROR_SAVING inside savePlaylist.
				String filename = intent.getStringExtra(
						"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
				
				// Attempt to save the playlist.
				savePlaylist(playlist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// This case is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Get the most recently loaded or expanded {@code Playlist}. This playlist may be 
	 * being used in the UI. May be {@code null}, for example if a {@code Playlist} has 
	 * not been loaded or expanded yet. Care must be taken when working with 
	 * {@code Playlist} objects to ensure this method does not return {@code null}.
	 */
	static Playlist getCurrentPlaylist() {
		// The field is static, so it outlives the service instance, which stops once its queue is
		// empty.
		return currentPlaylist;
	}
	
	/**
	 * Set the currently loaded or expanded {@code Playlist}. 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that the next expand or save works on.
		currentPlaylist = playlist;
	}
	
	/**
	 * Load a {@link Playlist} from disk. If no usable playlist file exists, {@code 
	 * null} is returned.
	 * <p>This method sets {@linkplain #status} appropriately:</p>
	 * <ul>
	 * <li>{@link PlaylistStatus#FRESH} if a playlist was found and loaded</li>
	 * <li>{@link PlaylistStatus#STALE} if playlist is too old to be usable</li>
	 * <li>{@link PlaylistStatus#NOT_FOUND} if the playlist file was not found</li>
	 * <li>{@link PlaylistStatus#ERROR_LOADING} if the playlist file was found but an IO 
	 * error occurred</li>
	 * </ul>
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		// Stays null unless a playlist within the age limit is read.
		Playlist returnValue = null; // Assume an error
		// Assigned to the field before load starts, so a cancel from the main thread can reach it.
		loader = new Playlist.PlaylistLoader(); 
		
		if (loader != null) {
			try { 
				// Record the current time
				long time = System.currentTimeMillis();
				
				// Load the playlist if present on file.
				loader.load(this, playlistFilename);
				
				// A failed load sets ERROR_LOADING; a cancelled one leaves the status to the caller.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Not a successful return value
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				
				else {
					long age = time - loader.lastModified;
					
					// Example: with maxAge 86,400,000 and a file saved 25 hours ago, age is
					// 90,000,000, so the status is STALE. A lastModified later than now gives a
					// negative age and is STALE too.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						// Playlist is too old to be usable (also play safe and consider 
						// as too old if dated in the future, which seems unlikely!)
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Return the playlist read from disk
						returnValue = loader.createPlaylist(this); 
						// Set status
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Must come before the IOException clause, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Saves the given {@link Playlist} to disk.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Playlist can't be saved because no playlist was supplied, or it does 
			// not have a filename set.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		
		else {
			// Set again because the expand path arrives here with status EXPANDED. onDestroy
			// relies on SAVING to leave this write uncancelled.
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field. A cancel intent still sets state on it; only onDestroy
			// skips it while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				// Loader could not be created.
				return;
			}
			
			try {
				// Attempt to write the file to disk.
				loader.save(this, filename);
				
				// Reached only when save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast and handle the BROADCAST_PLAYLIST_SAVED action.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", 
						filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns the status recorded in the save-state shared preferences.
	 * <p>If a state has not been saved, {@link PlaylistStatus#UNKNOWN} is returned.</p>
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Reads the persisted value, so it needs no service instance and keeps the last status
		// written after the service ends.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String name = sharedPreferences.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name());
				// Throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
				// constant, for example after a constant is renamed.
				result = PlaylistStatus.valueOf(name);
			}
		}
		return result;
	}
	
	/**
	 * Sets the current status and records it in the save-state shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it rather than the preferences.
		this.status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mimelor.soundbird.finchsoundbird.Audio267929.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() writes before returning, which blocks only the worker thread, so
				// readStatus sees the new value once setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends a broadcast intent indicating an error has occurred. A {@code 
	 * BroadcastReceiver} can optionally provide detailed feedback to the user, 
	 * however no such receiver is guaranteed to be set up.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast and handle the BROADCAST_ERROR action.
		Intent broadcastIntent = new Intent();
		// Takes the status from the field, so callers must call setStatus before broadcastError,
		// as all of them here do.
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Attach the current status.
		broadcastIntent.putExtra(
				"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", 
				status.name());
		// Attach the filename if supplied.
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", 
					filename);
		}
		// Attach the playlist ID if supplied.
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These read the persisted status. EXPANDING makes all three true, so isLoading or isSaving
	 * alone cannot tell an expansion from a load or a save.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
}
