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
 * Used to load a saved playlist, expand the current playlist or save the current playlist,
 * in a background service.
 *
 */
public class Audio267931_PlaylistManager extends IntentService {
	
	/**
	 * Also names the IntentService worker thread, passed to super in the constructor.
	 */
	private static final String TAG = "Audio267931_PlaylistManager";
	/**
	 * The status is kept in shared preferences so that activities can query it through readStatus
	 * without a reference to this service instance.
	 */
	private static final String PREFERENCES_NAME = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
    
    // Stores the current playlist, shared by all users of PlaylistManager
    private static Playlist playlist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read these fields on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL request and never reset, so once set, every later request to this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audio267931_PlaylistManager() {
		super(TAG);
	}
	
	
	//
	//  Methods to get information about an ongoing operation
	//
	
	/**
	 * Gets the current playlist.
	 * @return the current playlist, possibly null
	 */
	static Playlist getCurrentPlaylist() {
		return playlist;	
	}
	
	/**
	 * @param context	Activity or Service, or ContextWrapper
	 * @return	the status of PlaylistManager (fetched from a shared preference).
	 *		Returns UNKNOWN if no status is set. 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
			// The stored string must be a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @param context	Activity or Service, or ContextWrapper
	 * @return	true if PlaylistManager is expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context	Activity or Service, or ContextWrapper
	 * @return	true if PlaylistManager is loading or expanding, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context	Activity or Service, or ContextWrapper
	 * @return	true if PlaylistManager is saving or expanding, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}	
	
	/**
	 * Sets the current playlist to playlist.
	 *
	 * @param playlist The Playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio267931_PlaylistManager.playlist = playlist;
	}
	
	
	//
	//  Private methods
	//
	
	/**
	 * Stores the new status in this instance and in a shared preference.
	 *
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				// commit writes synchronously, so a receiver of the broadcast sent after this call
				// already reads the new status through readStatus.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the instance status, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	/**
	 * Loads a playlist from file. Returns null if the loading failed e.g. the file cannot be opened, 
	 * wrong format, etc.
	 * 
	 * @param filename				Filename to load from
	 * @param maxAgeMilliSeconds	If a saved playlist is older than this, it will not be loaded.
	 *                              If <= 0 then any saved playlist will be
	 *                              loaded no matter how old.  If > 0 then a saved playlist will
	 *                              not be loaded if it is older than maxAgeMilliSeconds.
	 * @return		the loaded playlist, possibly null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before reading, so the time spent reading the file does not count toward
				// the playlist's age.
				long time = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				// A cancelled read leaves the status as the caller set it (LOADING) and returns
				// null. A failed read sets ERROR_LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Check the age of the saved playlist
					long age = time - playlistLoader.lastModified;
					// A negative age means the saved time is in the future, which also counts as
					// stale. Example: a max age of 86400000 and a playlist saved 25 hours ago give
					// an age of 90000000, so it is STALE.
					if ((maxAgeMilliSeconds > 0) && ((age < 0) || (age > maxAgeMilliSeconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}	
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, to get
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);			
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to file.
	 * On success the status becomes SAVED and {@value #BROADCAST_PLAYLIST_SAVED} is broadcast,
	 * otherwise the status becomes ERROR_SAVING and {@value #BROADCAST_ERROR} is broadcast.
	 *  
	 * @param playlist		Playlist to save
	 * @param filename		Filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		
		// A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING plus
		// an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				sendBroadcast(intent);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	
	//
	// Service methods
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel any ongoing loading, but not a save in progress
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		// Cancel any ongoing expansion
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Determine what to do based on action in the Intent
		// The Intent must contain the correct action to execute
		// and the required extra parameters.
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Defaults to 24 HOURS (86400000 ms)
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSeconds);
					// Cancellation is checked before the result, so a cancelled load is reported
					// as CANCELLED_LOADING even if the loader produced a playlist.
					if (cancelled
							|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Loading failed or the playlist is stale
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						sendBroadcast(broadcastIntent);
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist see the new one.
							Audio267931_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}	
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = currentPlaylist.id;
					// All four resource ids are required. A missing extra gives 0, which
					// getStringArray rejects with Resources.NotFoundException.
					final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the save flag set it reaches
					// savePlaylist and ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist playlist = null;
					// A cancel that arrived before this request skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (currentPlaylist != null){
						Resources res = getResources();
						if (res != null) {
							// The expanded playlist keeps the current playlist's id, title,
							// folder and source.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] fileArray = res.getStringArray(filesArrayResourceId);
								String[] titleArray = res.getStringArray(titlesArrayResourceId);
								String[] descriptionArray = res.getStringArray(descriptionsArrayResourceId);
								String[] trackTypeArray = res.getStringArray(trackTypesArrayResourceId);
								
								playlistExpander.folder = currentPlaylist.folder;
								playlistExpander.source = currentPlaylist.source;
	
								playlist = playlistExpander.expand(
										fileArray,	
										titleArray,
										descriptionArray,
										trackTypeArray).build();	
							}
						}
					}

					// A cancelled expansion is reported as cancelled even if a playlist was produced
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The skipped expansion has already been reported above
					} else if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						// Expanding failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Broadcast playlist expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast for the same reason as after loading.
							Audio267931_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							sendBroadcast(broadcastIntent);
						}	
		
						// Save the playlist
						if (saveAfterExpanding) {
							// The final status becomes SAVED or ERROR_SAVING, overwriting
							// EXPANDED.
							savePlaylist(playlist, filename); // Broadcasts saved result and returns
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when the playlist and filename are valid.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio267931_PlaylistManager.getCurrentPlaylist(), filename); // Broadcasts saved result and returns
			} else if (ACTION_CANCEL.equals(action)) {
				// Already being taken care of by onStartCommand
			}
		}	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// A cancel request is handled here right away instead of waiting in the
		// queue for onHandleIntent: it stops any ongoing loading or expanding.
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancelling
			// here reaches a load or expansion already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service also triggers onDestroy, which cancels any pending or
				// running loader or expander.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
