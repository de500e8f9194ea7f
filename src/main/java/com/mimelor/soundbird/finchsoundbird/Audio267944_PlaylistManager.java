/*
 * Runs playlist load, expand and save requests one at a time on a background worker, driven by
 * action intents, and reports each outcome through broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static readStatus helpers let
 * other components poll progress without binding. The static currentPlaylist is the shared
 * hand-off: a successful load or expand replaces it, expand reads it as its source, and save
 * writes it out. A cancel intent is seen on the main thread in onStartCommand and sets flags that
 * the worker checks after each long step.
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

public class Audio267944_PlaylistManager extends IntentService {

	/**
	 * The preferences file holds a single key, "STATUS", whose value is a PlaylistStatus name.
	 */
	public static final String PREFS_FILENAME = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager";
	public static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives this service instance and is shared through the accessors; apart from
	 * setCurrentPlaylist, it is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these objects on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	/**
	 * Broadcasts read this field, so each branch sets the status before it sends its broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; valueOf round-trips because setStatus, the
	 * only writer here, stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		};
		return status;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so a caller polling either
	 * helper sees an expand in progress.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
 
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio267944_PlaylistManager() {
		// The name passed to IntentService labels its worker thread.
		super("Audio267944_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loader that is running or pending gets its
		// state set to CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			};
		};
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		};
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread, so it can cancel work already running in
			// onHandleIntent; the intent is still queued afterwards, but onHandleIntent has no
			// branch for it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				};
				if (expander != null) {
					expander.cancel();
				};
				stopSelf();				
			};
		};
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Max age defaults to 86400000 ms (24 hours); a value of 0 or less turns off the
				// staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING; broadcastError
				// leaves out the filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of three cancel signals (the CANCEL flag, a cancelled loader or a
					// cancelled expander) ends the load as CANCELLED_LOADING, and any loaded
					// playlist is dropped.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										Intent loadedBroadcast = new Intent();
										loadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
										loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
										// currentPlaylist is set before the broadcast goes out, so
										// receivers can read it through getCurrentPlaylist.
										currentPlaylist = playlist;
										loadedBroadcast.putExtra(EXTRA_FILENAME, filename);
										sendBroadcast(loadedBroadcast);
									};
								} else {
									Intent notLoadedBroadcast = new Intent();
									notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
									notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// Carries the status loadPlaylist left, such as STALE or
									// NOT_FOUND, so receivers can tell why nothing was loaded.
									notLoadedBroadcast.putExtra(EXTRA_STATUS, status.name());
									notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
									sendBroadcast(notLoadedBroadcast);
								}
							} else {
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// source partway through the expand.
				final Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					String sourceId = sourcePlaylist.id;
					// The four array ids default to 0, which names no resource, and getStringArray
					// throws Resources.NotFoundException for an unknown id, so callers must supply
					// all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still makes save true when the extra is set; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.folder = sourcePlaylist.folder;
									expander.source = sourcePlaylist.source;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								};
							}
						}
					} else {
						// A cancel that arrived before expanding started returns early, and no
						// expand is attempted.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					};
					// Checked again after expand returns, because a CANCEL or onDestroy may have
					// cancelled the expander while it ran; in that case the built playlist is
					// discarded.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent expandedBroadcast = new Intent();
								expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast so receivers read the expanded
								// playlist; the optional save below then moves the status from
								// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
								currentPlaylist = playlist;
								expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(expandedBroadcast);
							};
							if (save) {
								savePlaylist(playlist, filename);
							};
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; when it is null the save ends as
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}				
		}
	}

	/**
	 * Returns a playlist only when the file opens, the load is neither cancelled nor failed, and
	 * the file is fresh. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING.
	 * A cancel inside begin leaves status at LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long loadingStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: with maxAge 86400000, a file modified 90000000 ms before loading
					// started gives elapsed 90000000, which is over maxAge, so the status becomes
					// STALE and null is returned; a lastModified later than the start makes
					// elapsed negative, which also counts as stale.
					final long elapsed = loadingStarted - loader.lastModified;
					if (maxAge > 0L && (elapsed < 0L || elapsed > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				};
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass;
				// this order gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		};
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field; onDestroy sees status SAVING and leaves this save to
			// finish rather than cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			};
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedBroadcast = new Intent();
				savedBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				savedBroadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedBroadcast);
				// The early return means the error lines below are reached only on bad input or an
				// IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		};
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;		
		// commit writes synchronously, so a readStatus call made after setStatus returns sees the
		// new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
	    		editor.commit();
	    	};
		};
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; a null filename
	 * or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errBroadcast = new Intent();
		errBroadcast.setAction(BROADCAST_ERROR);
		errBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errBroadcast.putExtra(EXTRA_FILENAME, filename);
		};
		if (playlistId != null) {
			errBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		};
		sendBroadcast(errBroadcast);
	}

}
