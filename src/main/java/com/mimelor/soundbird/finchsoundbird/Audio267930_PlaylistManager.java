/*
 * Loads, expands and saves one playlist on the IntentService worker thread, choosing the job by
 * intent action and reporting each outcome as a broadcast. The playlist lives in a static field:
 * LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it to a
 * file, so EXPAND and SAVE need an earlier successful LOAD. setStatus records each stage in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and its helpers. CANCEL is handled in onStartCommand on the main thread, which sets
 * volatile flags and cancels the loader or expander that the worker checks.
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

public class Audio267930_PlaylistManager extends IntentService {


	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent, which IntentService runs one intent
	 * at a time, in arrival order.
	 */
	public static final String ACTION_LOAD =
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL =
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.action.CANCEL";
		
	/**
	 * EXPAND reads four string-array resource ids and passes the arrays in this order. A missing
	 * id reads as 0, and getStringArray(0) throws Resources.NotFoundException, so all four are
	 * required.
	 */
	public static final String EXTRA_FILES_RES_ID =
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";		
	public static final String EXTRA_FILENAME = 
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = 
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
		"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
	
	/**
	 * ERROR carries the failing status in EXTRA_STATUS. NOT_LOADED is sent when loadPlaylist
	 * returned nothing without a cancel, for example STALE or NOT_FOUND.
	 */
	public static final String ACTION_PLAYLIST_LOADED =
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = 
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED =
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
       	
	/**
	 * setStatus writes the status name under this file and key, and readStatus reads it back from
	 * any ContextWrapper.
	 */
	private static final String PREFS_NAME = 
		"com.mimelor.soundbird.finchsoundbird.Audio267930.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";		
	/**
	 * Used when a LOAD intent has no MAX_AGE extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist after IntentService stops
	 * this instance on an empty queue.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the job in flight from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Only ever set to true here, never reset. LOAD checks it after loading and EXPAND checks it
	 * before expanding.
	 */
	private volatile boolean cancelled; 
	


	public Audio267930_PlaylistManager() {
		super("Audio267930_PlaylistManager");
	}
		
	
	/**
	 * Returns UNKNOWN when no status is stored. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		
		SharedPreferences prefs = context.getSharedPreferences(
			PREFS_NAME
			, Context.MODE_PRIVATE
		);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
				prefs.getString(
				PREF_STATUS
				, PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}
	

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio267930_PlaylistManager.currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * During SAVING the loader field holds the saver created by savePlaylist, so it is left alone.
	 * The expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		} 
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before the extras are read so isLoading is true for the whole load.
				// loadPlaylist replaces it, except after a cancelled load, where it stays LOADING
				// until CANCELLED_LOADING is set.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds =
					intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS
						, DEFAULT_MAX_AGE_MILLISECS
					);
				// A null or empty filename skips loading and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = 
						loadPlaylist(filename, maxAgeMilliseconds);
					
					// Cancellation wins over the result and drops even a loaded playlist. An
					// expander cancelled by an earlier EXPAND also counts, because the field keeps
					// it.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {										
						if (playlist != null) {
							// Order 1. Data saved to Preferences
							// Order 2. Process event broadcast
							final Intent resultIntent = new Intent();
							resultIntent.setAction(
								ACTION_PLAYLIST_LOADED
							);
							resultIntent.addCategory(
								Intent.CATEGORY_DEFAULT
							);					
							// The static field is set before sendBroadcast, so receivers that call
							// getCurrentPlaylist already see the new list.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);					
							this.sendBroadcast(resultIntent);
							
							
						}
					}
					else {
						// EXTRA_STATUS tells receivers why nothing loaded, taken from whatever
						// loadPlaylist stored.
						final Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);					
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);					
						this.sendBroadcast(resultIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			 }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID
						, 0
					);
					final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID
						, 0
					);
					final int descriptionsresId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID
						, 0
					);
					final int trackTypesresId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID
						, 0
					);
					final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING and an ERROR broadcast.
					final boolean expandedPlaylistShouldBeSaved 
						= "".equals(filename) ? false :
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING
								, false
							);
	
					// Returns before expanding and leaves currentPlaylist as it was.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Each EXPAND gets a new expander. Its source and folder are copied
							// from the loaded playlist before expand, and build() yields the
							// playlist that replaces the local one.
							this.expander = new Playlist.PlaylistExpander(
								playlist.id
								, playlist.title
							);
							if (expander != null) {
								final String[] aFilesResId
									= res.getStringArray(filesResId);
								final String[] aTitlesResId
									= res.getStringArray(titlesResId);
								final String[] aDescriptionsresId
									= res.getStringArray(descriptionsresId);
								final String[] aTrackTypesresId
									= res.getStringArray(trackTypesresId);
								
								expander.source = playlist.source;
								expander.folder = playlist.folder;
								playlist =
									expander.expand(
											aFilesResId
											, aTitlesResId
											, aDescriptionsresId
											, aTrackTypesresId
										)
										.build();								
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					} 
						
					// Checked after expand, so a cancel that lands mid-expansion discards even a
					// built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null){
						// After the EXPANDED broadcast, an optional save moves the status on to
						// SAVING, then SAVED or ERROR_SAVING, and sends its own broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							// Order 1. Data saved to Preferences
							// Order 2. Process event broadcast
						
							final Intent resultIntent = new Intent();
						
							resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(
								EXTRA_PLAYLIST_ID
								, playlist.id
							);
							this.sendBroadcast(resultIntent);
						}
						if (expandedPlaylistShouldBeSaved) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {	
					// No earlier LOAD has succeeded, so the ERROR broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and treats a null playlist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist
					, intent.getStringExtra(EXTRA_FILENAME)
				);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
				
		}
	}
	



	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches a LOAD or EXPAND that
	 * is still running on the worker. super.onStartCommand still queues the CANCEL intent, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {			
					cancelled = true;
					if (loader != null) {
						loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
					if (expander != null) {
						expander.cancel();
					}
					stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// SharedPreferences.Editor.commit() "returns true if the new values 
	// were successfully written to persistent storage"


	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcasts built afterwards read the new value. commit()
		// writes synchronously, so readStatus sees it right after this returns.
		this.status = status;
		
		SharedPreferences prefs 
			= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the field, so setStatus must run before this. The filename and id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction(ACTION_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);					
		resultIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTRA_FILENAME, filename);	
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}				
		this.sendBroadcast(resultIntent);
	}
	
	/**
	 * Returns null for a cancelled, failed, stale or missing file, each with its own status except
	 * cancel, and also stores the loader in the field.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
			
				// Taken before load, so time spent loading adds to the computed age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				// A cancelled load leaves the status at LOADING, and the caller turns it into
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long ageInMilliseconds = now - loader.lastModified;
					
					// Example: now=10000, lastModified=4000, max=5000 gives age 6000, which is
					// STALE. A negative age, from a modification time after now, is STALE too.
					if (maxAgeInMilliseconds > 0L
						&& (ageInMilliseconds < 0L 
						|| ageInMilliseconds > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			
			}
			catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it, so a missing file
				// reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
		
	}
	
	/**
	 * Success returns early after the SAVED broadcast. A null playlist, an empty filename or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field. onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);	
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast event to inform receivers
				final Intent resultIntent = new Intent();
				resultIntent.setAction(ACTION_PLAYLIST_SAVED);
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);					
				resultIntent.putExtra(EXTRA_FILENAME, filename);					
				this.sendBroadcast(resultIntent);					
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}

}
