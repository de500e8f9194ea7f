package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Status goes both to a field and
 * to shared prefs, so other components can read it through the static helpers.
 */
public class Audio267935_PlaylistManager extends IntentService {
	
	/**
	 * 86,400,000 ms, the default maximum playlist age for ACTION_LOAD.
	 */
	private static final long MILLISECS_PER_DAY = 24*60*60*1000;
	/**
	 * Static, so it outlives each service instance. LOAD and EXPAND replace it; EXPAND and SAVE
	 * read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	
	// Convenience methods

	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts as loading here and as saving in isSaving, because an expansion may
		// save afterwards.
		PlaylistStatus pm_status = readStatus(context);
		return pm_status == PlaylistStatus.LOADING || pm_status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return pm_status == PlaylistStatus.SAVING || pm_status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus pm_status = readStatus(context);
		return pm_status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pm_status = PlaylistStatus.UNKNOWN;
		// Read the flag from the sharedPrefs
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager", MODE_PRIVATE);
		// With no stored value the result is UNKNOWN. valueOf throws on a name that is not a
		// constant, so renaming a constant breaks values already stored by setStatus.
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			pm_status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return pm_status;
	}
	
	/**
	 * A constructor is required, and must call the super <code>IntentService(String)</code>
	 * constructor with a name for the worker thread.
	 */
	public Audio267935_PlaylistManager() {
		super("Audio267935_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		// Service is being created
		super.onCreate();
	}

	/**
	 * Runs on the main thread as soon as the intent arrives. This lets a cancel reach the
	 * operation in progress instead of waiting in the queue behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Service is starting, or being told to stop
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop the service now
				stopSelf();
			}
		} 

		// The cancel intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * A loader is not cancelled while status is SAVING, so an in-progress save is left to finish.
	 */
	@Override
	public void onDestroy() {
		// Service is being destroyed
		if (this.status != PlaylistStatus.SAVING && this.store != null && (store.isPending() || store.isRunning())) {
			// Somebody told us to stop
			this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Somebody told us to stop
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Handle an intent asynchronously on a worker thread
		// Note: only 1 at a time

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Zero or a negative value turns off the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {

					// Now get the playlist and check if it's still in date
					Playlist newPlaylist = loadPlaylist(filename,maxAgeMillisecs);
					// Cancellation is checked after the load returns, so a playlist read before
					// the cancel is discarded.
					if (cancelled || (store != null && store.isCancelled())) {
						// Somebody told us to stop
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (expander != null && expander.isCancelled()) {
						// Somebody told us to stop
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							// Broadcast a success message
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers see the new playlist through
							// getCurrentPlaylist.
							Audio267935_PlaylistManager.setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast a failure message
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS,status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist, so a successful load must come
				// first. With none, the result is ERROR_EXPANDING with no id.
				Playlist srcPlaylist = Audio267935_PlaylistManager.getCurrentPlaylist();
				Playlist destPlaylist = null;
				String playlistId = null;
				String filename = "";
				boolean overwriteExisting = false;
				if (srcPlaylist != null) {
					playlistId = srcPlaylist.id;
					// Load the required resources
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					overwriteExisting = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						// Somebody told us to stop
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (srcPlaylist != null) {
						Resources res = null;
						res = getResources();
						if (res != null) {
							// Create the playlist
							expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								expander.folder = srcPlaylist.folder;
								expander.source = srcPlaylist.source;
								destPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// Checked before the result, so a partly built playlist after a cancel is not
					// published.
					if (expander != null && expander.isCancelled()) {
						// Somebody told us to stop
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (destPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast a success message
						if (destPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as current before the
							// broadcast.
							Audio267935_PlaylistManager.setCurrentPlaylist(destPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Save if requested
						if (overwriteExisting) {
							// Status moves from EXPANDED to SAVING and then SAVED. The save sends
							// its own broadcast.
							this.savePlaylist(destPlaylist, filename);
						}
					} else if (!cancelled) {
						// Broadcast a failure message
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Save playlist with given filename
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if nothing is current, the result is ERROR_SAVING.
				Playlist pl = Audio267935_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(pl, filename);			
			} else if (ACTION_CANCEL.equals(action)) {
				// Handle this in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
        // A fresh loader per load, stored so a cancel targets this load.
        this.store = new Playlist.PlaylistLoader();
        if (this.store != null) {
            try {
                // Time is taken before loading, so the time spent loading is not counted in the
                // age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // A cancelled load returns null and leaves status at LOADING; a failed one sets ERROR_LOADING.
                if (!this.store.isCancelled() && !this.store.hasFailed()) {
                    final long playlistAge = now - this.store.lastModified;
                    // A negative age (timestamp in the future) is also stale. Example: saved 25 h
                    // ago gives an age of 90,000,000 > 86,400,000, so STALE.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        // Playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Playlist is fresh, so keep it
                        newPlaylist = this.store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
            	// FileNotFoundException is an IOException, so it must be caught first.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel during saving reaches this one.
			this.store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					this.store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast a success message
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so readers of the prefs see the new
	 * status before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}

	}

	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must be called before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Actions

	/**
	 * Load the playlist with the given filename. Asynchronous.
	 */
	public static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.action.LOAD";

	/**
	 * Launch the playlist expander. Asynchronous.
	 */
	public static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.action.EXPAND";

	/**
	 * Save the current playlist in the user file with given filename.
	 */
	public static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.action.SAVE";

	/**
	 * Signal the playlist manager to cancel the current operation.
	 */
	public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.action.CANCEL";

	// Extra parameters

	public static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";

	/** If the playlist is older than this many millisecs, then it is not used 
	 * Default is MILLISECS_PER_DAY (24h)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Set the following to "true" to save the playlist after playlist expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Set the following with the playlist id when broadcasting an expansion or an error
	public static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";

	// Set the following with the status when broadcasting a failure
	public static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";

	// Broadcasts

	// Sent with the filename
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Set the PM status STATUS and the filename
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Sent with the filename
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Sent with the playlist id
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Set the status to a failure and the filename, if provided
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267935.PlaylistManager.broadcast.ERROR";

}
