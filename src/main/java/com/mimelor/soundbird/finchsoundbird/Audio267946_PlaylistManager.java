/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a larger playlist from string-array resources and can then save it,
 * and SAVE writes the current playlist to a file. Each step records its status both in a field and
 * in private SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read
 * it from any ContextWrapper. Loaded and expanded playlists go into the static current playlist,
 * which EXPAND and SAVE read, so one of those must run after a LOAD or after setCurrentPlaylist.
 * Results are reported as broadcasts, and CANCEL is acted on in onStartCommand so that it can stop
 * work already running.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267946_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the last status under the key "STATUS".
	 */
	private static final String PREFS_NAME = "com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager";
	/**
	 * A LOAD without a max-age extra treats a file whose lastModified is more than one day old as
	 * STALE.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread by onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared, so it holds for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio267946_PlaylistManager() {
		super("Audio267946_PlaylistManager");
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand can end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is flagged cancelled only when no save is under way, so a save in progress is
		// left to finish; a pending or running expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// only cancel task if loading
			if (loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist pl = null;
				String fn = workIntent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
				// A max age of 0 or less turns off the age check in loadPlaylist.
				long maxAgeMillis = workIntent.getLongExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DEFAULT_MAX_AGE_MILLISECS);

				// Null or empty filename ends the job with ERROR_LOADING before any loader is
				// created.
				if (fn == null || "".equals(fn)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);

				} else {
					pl = loadPlaylist(fn, maxAgeMillis);

					// Checked after loading returns, so a cancel that arrives mid-load reports
					// CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						// intent, loader or expander cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);

					} else {
						// load successful?
						if (pl != null) {
							if (pl != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_LOADED");
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist get the new playlist.
								setCurrentPlaylist(pl);
								notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", fn);
								sendBroadcast(notifyIntent);
							}

						} else {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is STALE, NOT_FOUND or ERROR_LOADING.
							notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
							notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", fn);
							sendBroadcast(notifyIntent);
						}
					}
				}

			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				int filesTarget, titlesTarget, descsTarget, trackTypesTarget;
				String saveFilename;
				Playlist pl = null;
				boolean savePlaylist = false;

				// Expanding works only from a current playlist; without one the job ends with
				// ERROR_EXPANDING and no ids.
				Playlist srcPl = getCurrentPlaylist();
				if (srcPl != null) {
					playlistId = srcPl.id;
					filesTarget = workIntent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesTarget = workIntent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsTarget = workIntent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesTarget = workIntent.getIntExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveFilename = workIntent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs both the SAVE_AFTER_EXPANDING flag and a
					// filename that is not empty; a null filename passes this test and then ends
					// as ERROR_SAVING in savePlaylist.
					savePlaylist = !"".equals(saveFilename) && workIntent.getBooleanExtra(
							"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A cancel already received skips building and returns at once.
					if (cancelled) {
						// intent cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPl.id);
						return;

					} else if (srcPl != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in the field so CANCEL or onDestroy can cancel it while expand
							// runs.
							expander = new Playlist.PlaylistExpander(srcPl.id, srcPl.title);

							if (expander != null) {
								String[] filenames = res.getStringArray(filesTarget);
								String[] titles = res.getStringArray(titlesTarget);
								String[] descs = res.getStringArray(descsTarget);
								String[] trackTypes = res.getStringArray(trackTypesTarget);

								expander.source = srcPl.source;
								expander.folder = srcPl.folder;

								pl = expander.expand(filenames, titles, descs, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						// intent cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (pl != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source one before
							// PLAYLIST_EXPANDED is sent; an optional save follows, moving the
							// status on to SAVED or ERROR_SAVING.
							setCurrentPlaylist(pl);
							notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(notifyIntent);
						}

						if (savePlaylist) {
							savePlaylist(pl, saveFilename);
						}

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				Playlist srcPl = currentPlaylist;
				String fn = workIntent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME");

				savePlaylist(srcPl, fn);

			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread as each intent arrives, so this reaches a
				// job still running in onHandleIntent instead of waiting in the queue behind it.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise the status is set to
	 * STALE, ERROR_LOADING or NOT_FOUND. A cancelled load sets nothing here and leaves LOADING for
	 * the caller to replace.
	 */
	private Playlist loadPlaylist(String fn, long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the request time.
				long start = System.currentTimeMillis();
				loader.load(this, fn);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = start - loader.lastModified;

					// With the default 86,400,000 ms and a file modified 30 hours before, age is
					// 108,000,000 ms, which is over the limit, so the result is STALE; a negative
					// age, meaning a lastModified after start, is also STALE.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// existing playlist is too old
						setStatus(PlaylistStatus.STALE);

					} else {
						pl = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String fn) {
		if (pl == null || fn == null || "".equals(fn)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fn, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, and with status SAVING onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;

			} else {
				try {
					loader.save(this, fn);
					// SAVED and PLAYLIST_SAVED come only after save returns without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);

					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", fn);
					sendBroadcast(notifyIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fn, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of broadcasts, and the preference feeds readStatus.
		this.status = status;
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so readStatus sees the new value
		// once this returns.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has been written yet; a stored name that is not a
		// PlaylistStatus constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				String prefStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(prefStatus);
			}
		}

		return status;
	}

	private void broadcastError(String fn, String playlistId) {
		Intent notifyIntent = new Intent();
		notifyIntent.setAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.ERROR");
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status field, so callers set the status before calling this; the
		// filename and playlist id are added only when not null.
		notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS", status.name());
		if (fn != null) notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", fn);
		if (playlistId != null) notifyIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(notifyIntent);
	}

}
