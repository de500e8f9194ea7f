/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: ACTION_LOAD reads a
 * playlist file and checks its age, ACTION_EXPAND builds a new playlist from the current one plus
 * string-array resources, and ACTION_SAVE writes the current playlist to a file. The result goes
 * into a static field that other code reads with getCurrentPlaylist, and each outcome is announced
 * by a broadcast. Each step records its PlaylistStatus both in a field and in shared preferences,
 * so other components can poll it through readStatus and the is* helpers. A cancel is handled on
 * the main thread in onStartCommand, where it flags the loader and expander that the worker is
 * using. Expanding needs a playlist already stored by a load or by setCurrentPlaylist.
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

public class Audio267924_PlaylistManager extends IntentService {
	
	// actions
	private static final String ACTION_LOAD = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT; receivers read EXTRA_FILENAME,
	 * EXTRA_PLAYLIST_ID or EXTRA_STATUS depending on which one arrives.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager.broadcast.ERROR";
	
	// extras
	private static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS"; // String
	private static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME"; // String
	private static final String EXTRA_FILES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID"; // int
	private static final String EXTRA_TITLES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID"; // int
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // int
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // int
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // boolean
	private static final String EXTRA_PLAYLIST_ID = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.PLAYLIST_ID"; // String
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS"; // long
	
	/**
	 * The status is persisted under PREF_STATUS in this private preferences file, so it outlives
	 * this service instance and can be read through readStatus without a reference to the service.
	 */
	private static final String PREFERENCES_FILE_KEY = "com.mimelor.soundbird.finchsoundbird.Audio267924.PlaylistManager";
	
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static so the playlist is still available after the IntentService stops itself once its
	 * queue is empty; it is written on the worker thread.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the rest of this service instance, so later intents already
	 * queued in the same instance also see it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio267924_PlaylistManager() {
		super("Audio267924_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored name back to
	 * the enum with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * commit() writes synchronously, so once this returns a readStatus call from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus statusNew)
	{
		status = statusNew;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_FILE_KEY, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(PREF_STATUS, statusNew.name());
				spe.commit();
			}
		}
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or flagged with an
	 * error, and the status says which. If the loader reports an error without throwing, the
	 * status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// 'now' is taken before the load starts, so the age is measured from the start of
				// the load. For example, with a max age of 86400000 and a file modified two hours
				// earlier, the age is 7200000 and the playlist counts as FRESH.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// If the loader was cancelled without failing, no status is set here; it stays
				// LOADING and onHandleIntent reports the cancellation.
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// not cancelled
					if (maxPlaylistAgeMillis <= 0) {
						// max age not specified, don't check for staleness.
						playlist = fileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// max age specified, so check staleness. a negative age
						// ('now' before lastModified) also counts as stale
						long ageInMillis = now - fileTask.lastModified;
						if (ageInMillis < 0 || ageInMillis > maxPlaylistAgeMillis) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = fileTask.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null or empty name fails before any loader is created, and broadcastError sends the
		// filename only when it is not null.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;			
		}
		setStatus(PlaylistStatus.SAVING);
		// A loader wrapping the playlist does the writing. Storing it in fileTask keeps it visible
		// to onStartCommand and onDestroy, and onDestroy leaves it alone while the status is
		// SAVING.
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) {
			return;
		}
		try {
	        fileTask.save(this, playlistFilename);
	        setStatus(PlaylistStatus.SAVED);
	        
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.putExtra(EXTRA_FILENAME, playlistFilename);
	        sendBroadcast(intent);
	        
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}		
	}
	
	/**
	 * EXTRA_STATUS carries whatever status is current, so callers set the failure status first and
	 * then broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	 * EXPANDING counts as loading here, and isSaving below also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A running or pending loader is flagged CANCELLED only when the status is not SAVING; a
		// running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();				
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent joins the worker queue, so a cancel
		// reaches a load or expand that is already running. The CANCEL intent is still passed on
		// to super and then does nothing in onHandleIntent.
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (fileTask != null) {
	        		fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);	
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// default maximum age is one day
        	final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        			86400000L);
			// A missing or empty filename skips loading; the error broadcast then carries no
			// filename when it was null.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
				// A cancellation takes priority over a successful load: the loaded playlist is
				// dropped and CANCELLED_LOADING is reported instead.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The playlist is stored before the broadcast so that receivers calling
				        // getCurrentPlaylist see it.
				        setCurrentPlaylist(playlist);
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        sendBroadcast(broadcastIntent);
					}
				} else { // null playlist and not cancelled -> not loaded
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
			        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(broadcastIntent);
				}
			}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist playlist = null;
        	// The new playlist starts from the playlist stored by an earlier load or by
        	// setCurrentPlaylist; without one, the else branch at the end reports ERROR_EXPANDING.
        	Playlist tmpPlaylist = getCurrentPlaylist();
        	if (tmpPlaylist != null) {
	        	String savedPlaylistId = tmpPlaylist.id;
	        	// An id extra that is not supplied defaults to 0.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Only an empty name turns saving off here. A null filename with the flag set
	        	// still gives true, and savePlaylist then reports ERROR_SAVING.
	        	boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tmpPlaylist.id);
				} else if (tmpPlaylist != null) {
	        		Resources r = getResources();
	        		if (r != null) {
	        			// The expander copies the id and title and then the source and folder of
	        			// the current playlist. expand takes the four resource arrays as parallel
	        			// lists.
	        			expander = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.title);
	        			if (expander != null) {
			        		String[] files = r.getStringArray(filesResId);
			        		String[] titles = r.getStringArray(titlesResId);
			        		String[] descriptions = r.getStringArray(descriptionsResId);
			        		String[] trackTypes = r.getStringArray(trackTypesResId);
			        		
			        		expander.source = tmpPlaylist.source;
			        		expander.folder = tmpPlaylist.folder;
			        		
		        			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	        			}
	        		}
				}
				
				// The status equals CANCELLED_EXPANDING only if the cancelled branch above ran, so
				// that branch's broadcast is not sent a second time.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// already reported as CANCELLED_EXPANDING above
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, savedPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
				        Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // As with loading, the playlist is stored before the broadcast so that
				        // receivers calling getCurrentPlaylist see the expanded playlist.
				        setCurrentPlaylist(playlist);
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        sendBroadcast(broadcastIntent);						
					}
					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedPlaylistId);
				}
			} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again; with no current playlist it reports ERROR_SAVING
        	// instead.
        	setStatus(PlaylistStatus.SAVING);
        	final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// ACTION_CANCEL is handled in onStartCommand()
        }
	}	
}
