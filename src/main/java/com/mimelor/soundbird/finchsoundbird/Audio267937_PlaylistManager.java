/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file, rejects
 * it if it is older than the allowed age, and publishes it as the static current playlist. EXPAND
 * builds a new playlist from the current one plus four string-array resources, replaces the
 * current one, and can then save it. SAVE writes the current playlist to a file. CANCEL is acted
 * on in onStartCommand on the main thread, so it reaches work already in progress through the
 * volatile fields. Every failure sets the status first and then broadcasts ACTION_ERROR carrying
 * that status.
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

/**
 * Runs LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Results go
 * out through the static playlist and broadcasts. The status is also stored in SharedPreferences
 * so other components can read it with readStatus.
 */
public class Audio267937_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file, and the key in it that holds the PlaylistStatus name
	 * written by setStatus.
	 */
	public static final String PREFS = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager";
	public static final String PS_STATUS = "STATUS";

	/**
	 * onHandleIntent handles the first three actions; CANCEL is acted on in onStartCommand, so it
	 * can stop an intent that is already running.
	 */
	public static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT. ERROR carries EXTRA_STATUS and, when known,
	 * the filename or playlist id.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.ERROR";

	/**
	 * A MAX_AGE_MILLISECS of zero or less turns off the age check, and a missing value means one
	 * day. The four RES_ID extras name string-array resources that EXPAND reads.
	 */
	public static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a loaded playlist: one day
	public static final long MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so the playlist outlives this service instance; LOAD and EXPAND replace it on the
	 * worker thread, and other components read it through getCurrentPlaylist.
	 */
	private static Playlist playlist;

	static Playlist getCurrentPlaylist() { return playlist; }

	static void setCurrentPlaylist(Playlist playlist) { Audio267937_PlaylistManager.playlist = playlist; }

	/**
	 * Volatile because the worker thread assigns them while onStartCommand and onDestroy read them
	 * on the main thread; each holds the most recent operation's object and is never cleared.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Read by onDestroy to spare a save in progress and by broadcastError for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND on this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio267937_PlaylistManager() { super("Audio267937_PlaylistManager"); }

	/**
	 * Returns a playlist only when the status becomes FRESH, and null otherwise with STALE,
	 * NOT_FOUND or ERROR_LOADING. A loader cancelled without failing leaves the status at LOADING,
	 * and the caller then detects the cancel.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		long now;
		long age;
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = now - loader.lastModified;
					// A maxAgeMillisecs of zero or less accepts any age. With the one-day default,
					// an age of 90000000 ms is STALE, and so is a negative age (lastModified in the
					// future).
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
						setStatus(PlaylistStatus.STALE);
					else {
						// The playlist is built only for a file that passes the age check, so
						// stale data never becomes current.
						loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist or
	 * a null or empty filename gives ERROR_SAVING and ACTION_ERROR without writing anything.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		Intent intent;
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		// Set before writing, so onDestroy sees SAVING and leaves this loader running.
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets CANCEL and onDestroy reach the loader that does the save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as the intent arrives, so the flag and the cancel calls
		// reach a job the worker is busy with; the CANCEL intent is still queued, but
		// onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (!PlaylistStatus.SAVING.equals(status)) {
			// The loader is marked cancelled only while it is running or pending.
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent savedIntent = null;
		String oldPlaylistId;
		int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
		String playlistFilename;
		long maxAgeMillisecs = -1;
		Resources resources;
		Playlist newPlaylist = null;
		boolean savePlaylist = false;
		if (intent != null) {
			String action = intent.getAction();
			Playlist oldPlaylist;

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				// A null or empty filename fails at once, before any load is attempted.
				if (playlistFilename != null && !"".equals(playlistFilename))
					newPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// Checked after the load returns: any cancel signal turns the result into
				// CANCELLED_LOADING, even if the file loaded, and the current playlist stays
				// unchanged.
				if (!cancelled && (loader == null || !loader.isCancelled())
							   && (expander == null || !expander.isCancelled())) {
					if (newPlaylist != null) {
						if (newPlaylist != null) {
							savedIntent = new Intent();
							savedIntent.setAction(ACTION_PLAYLIST_LOADED);
							savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers can fetch
							// it with getCurrentPlaylist.
							playlist = newPlaylist;
							savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							sendBroadcast(savedIntent);
						}
					}
					else {
						savedIntent = new Intent();
						savedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, for example STALE or
						// NOT_FOUND.
						savedIntent.putExtra(EXTRA_STATUS, status.name());
						savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						sendBroadcast(savedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works from the current playlist; with none loaded it reports
				// ERROR_EXPANDING with neither a filename nor an id.
				oldPlaylist = playlist;
				if (oldPlaylist != null)
					oldPlaylistId = oldPlaylist.id;
				else {
					oldPlaylistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				// A missing id defaults to 0.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The save needs the extra to be true and the filename to be non-empty; a null
				// filename gets through here, and savePlaylist then reports ERROR_SAVING.
				savePlaylist = !"".equals(playlistFilename) &&
							   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel that arrived before expansion began stops the job before any resources
				// are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null && (resources = getResources()) != null) {
					// Id, title, folder and source carry over from the old
					// playlist; only the tracks come from the resource arrays.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id,
																	oldPlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.folder = oldPlaylist.folder;
						expander.source = oldPlaylist.source;
						newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// An expander cancelled during expand gives CANCELLED_EXPANDING, even if build
				// returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						savedIntent = new Intent();
						savedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers read
						// the expanded one.
						playlist = newPlaylist;
						savedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						sendBroadcast(savedIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				// The save runs after the EXPANDED broadcast, so receivers get EXPANDED first and
				// then PLAYLIST_SAVED or ERROR.
				if (savePlaylist) savePlaylist(newPlaylist, playlistFilename);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static current playlist; if none is loaded the result is ERROR_SAVING.
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new value at once. The field
	 * is set first because broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		SharedPreferences prefs;
		SharedPreferences.Editor prefsEdit;
		status = newStatus;
		prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PS_STATUS, newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some setStatus call has written the key.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PS_STATUS))
			return PlaylistStatus.valueOf(prefs.getString(PS_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return PlaylistStatus.UNKNOWN;
	}

	/**
	 * True while the status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.LOADING.equals(status) ||
			   PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * EXPANDING counts here as well, so this is true during an expansion as well as during a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.SAVING.equals(status) ||
			   PlaylistStatus.EXPANDING.equals(status);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return PlaylistStatus.EXPANDING.equals(status);
	}

	/**
	 * The status comes from the field, so every caller calls setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

}
