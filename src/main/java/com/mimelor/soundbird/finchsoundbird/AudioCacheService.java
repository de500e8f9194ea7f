/*
 * Runs an Android service that holds a map of cached audio entries keyed by source URI and hands
 * the heavy work to three other services: FileDownloader fetches files, AudioCacheSaver writes the
 * map to a named file and AudioCacheLoader reads one back. Each of them reports through
 * broadcasts. The three inner receivers match these broadcasts against the filename or URI in
 * flight, update the map and send this service's own broadcasts. The receivers are registered in
 * onCreate and removed in onDestroy. Callers either bind and use the CacheHolder methods, which
 * forward to the current map, or send start intents handled by onStartCommand.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mimelor.soundbird.finchsoundbird.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheHolder by forwarding to the field cache, so bound callers keep working when a
 * load swaps in a new map.
 */
public class AudioCacheService extends Service implements CacheHolder {
	/**
	 * Intent extra keys shared with the helper services and with receivers of this service's
	 * broadcasts; the FROM_URI value is also the key into the cache map.
	 */
	public static final String EXTRA_FROM_URI = "com.mimelor.soundbird.finchsoundbird.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mimelor.soundbird.finchsoundbird.extra.TO_PATH";
	
	public static final String EXTRA_FILE = "com.mimelor.soundbird.finchsoundbird.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mimelor.soundbird.finchsoundbird.extra.FILENAME";

	public static final String EXTRA_STATUS = "com.mimelor.soundbird.finchsoundbird.extra.STATUS";
	public static final String EXTRA_ERROR_MESSAGE = "com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE";
	
	public static final String EXTRA_AUDIO_CACHE = "com.mimelor.soundbird.finchsoundbird.extra.AUDIO_CACHE";
	public static final String EXTRA_AUTOPLAY = "com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE = "com.mimelor.soundbird.finchsoundbird.extra.OVERWRITE";
	
	/**
	 * Actions accepted by onStartCommand; START and SET_ITEM trigger no work beyond starting the
	 * service.
	 */
	public static final String ACTION_SET_ITEM = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.SET_ITEM";
	public static final String ACTION_START = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE";

	/**
	 * Actions of the broadcasts this service sends, each tagged with CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_DELETED = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_SAVED = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.AudioCache.broadcast.ERROR";
	
	/**
	 * Treats the end of a save the same way whether it was saved, cancelled or failed. Only a
	 * report for the file in savingFilename counts, and the saving state is cleared. A load that
	 * switchCache queued in pendingFilename is then started, so a stale report for another file
	 * cannot end the current save.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			String action = i.getAction();
		    if("com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		    	String filename = null;
		    	filename = i.getStringExtra(EXTRA_FILENAME);
		    	if(filename != null && filename.equals(savingFilename)) {
					broadcastSaved(filename);
					saving = false;
					// Cleared before the pending load so that a later startSave of the same file
					// is not dropped by its repeat check.
					savingFilename = "";
			    	if(pendingFilename != null && pendingFilename.length() > 0) {
			    		startLoad(pendingFilename);
			    		// Cleared even when startLoad returned early, for example because that
			    		// file is already loading, so it is not started a second time.
			    		pendingFilename = "";
			    	}
		    	}
		    } else if("com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		    	String filename = null;
		    	filename = i.getStringExtra(EXTRA_FILENAME);
		    	if(filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
			    	if(pendingFilename != null && pendingFilename.length() > 0) {
			    		startLoad(pendingFilename);
			    		pendingFilename = "";
			    	}
		    	}
		    } else if("com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		    	String filename = null;
		    	filename = i.getStringExtra(EXTRA_FILENAME);
		    	if(filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
			    	if(pendingFilename != null && pendingFilename.length() > 0) {
			    		startLoad(pendingFilename);
			    		pendingFilename = "";
			    	}
		    	}
		    }
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
	private boolean saving;

	/**
	 * Hands the whole map to AudioCacheSaver as a parcelable extra. A second request for the file
	 * already being saved is dropped. A different filename overwrites savingFilename, so the saver
	 * receiver then only honours reports for the newer file. Returns without doing anything once
	 * onDestroy has set cache to null.
	 */
	private void startSave(String filename) {
		if(filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		if(filename.equals(savingFilename)) {
			return;
		}
    	Intent si = new Intent(this, AudioCacheSaver.class);
    	// The cast requires the held map to be an AudioCacheMap, which is the type onCreate and
    	// the loader receiver store.
    	si.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
    	si.putExtra(EXTRA_FILENAME, filename);
    	
    	saving = true;
    	savingFilename = filename;
    	startService(si);
	}
	
	
	
	
	
    /**
     * On LOADED for the file in loadingFilename, replaces the whole map with the one carried in
     * the intent and records that file as loadedFilename, which switchCache and onDestroy later
     * save back to. Cancelled or failed loads leave both the map and loadedFilename unchanged, and
     * reports for any other file are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			String action = i.getAction();
		    if("com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		    	String filename = null;
		    	filename = i.getStringExtra(EXTRA_FILENAME);
		    	if(filename != null && filename.equals(loadingFilename)) {
		    		loadedFilename = filename;
		    		cache = (AudioCacheMap)i.getParcelableExtra(EXTRA_AUDIO_CACHE);
		    		if(filename.equals(pendingFilename)) {
		    			pendingFilename = "";
		    		}
					// The loaded map replaces the one onCreate hooked up, so the same forwarding
					// listener is attached to it; without this, its status changes would reach
					// neither the STATUS_CHANGE broadcast nor statusListener.
					cache.setStatusListener(new StatusListener() {
						@Override
						public void onStatusChanged(String from, CacheState status) {
							broadcastStatusChange(from, status);
							if(statusListener != null) {
								statusListener.onStatusChanged(from, status);
							}
						}
					});
					
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
		    	}
		    } else if("com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		    	String filename = null;
		    	filename = i.getStringExtra(EXTRA_FILENAME);
		    	if(filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
		    	}
		    } else if("com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		    	String filename = null;
		    	filename = i.getStringExtra(EXTRA_FILENAME);
		    	if(filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
		    	}
		    }
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	private boolean loading;
	private String loadingFilename;
	private String loadedFilename = "";
	private String pendingFilename = "";
	
	/**
	 * Starts AudioCacheLoader for the file and marks it as loading; the new map arrives later
	 * through the loader receiver. A repeat request for the file already loading is dropped, and
	 * nothing happens once onDestroy has set cache to null.
	 */
	final void startLoad(String filename) {
		if(filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		if(filename.equals(loadingFilename)) {
			return;
		}
    	Intent si = new Intent(this, AudioCacheLoader.class);
    	si.putExtra(EXTRA_FILENAME, filename);
    	
    	loading = true;
    	loadingFilename = filename;
    	startService(si);
    	if(filename.equals(pendingFilename)) {
    		pendingFilename = "";
    	}
	}
	
	/**
	 * Example: with "a.dat" loaded, switchCache("b.dat") sets pendingFilename to "b.dat" and saves
	 * "a.dat"; when the saver reports on "a.dat", the saver receiver calls startLoad("b.dat").
	 * With nothing loaded yet the file is loaded directly, and asking for the already loaded file
	 * just drops any pending switch.
	 */
	public final void switchCache(String fileName) {
		if(fileName.length() <= 0) {
			return;
		}
		if(loadedFilename == null || loadedFilename.length() == 0) {
			startLoad(fileName);
		} else {
			if(!fileName.equals(loadedFilename)) {
				// Save the current cache first; the pending one is loaded once saving ends
				pendingFilename = fileName;
				startSave(loadedFilename);
			} else {
				pendingFilename = "";
			}
		}
	}
	
	
	
	
	
    /**
     * Acts only on URIs the map already contains; reports about any other URI are dropped without
     * a broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent i) {
			String action = i.getAction();
		    if ("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
		    	String from = null, to = null;
		    	from = i.getStringExtra(EXTRA_FROM_URI);
		    	if(from != null && from.length() > 0 && cache.contains(from)) {
		    		to = i.getStringExtra(EXTRA_TO_PATH);
		    		cache.setStatus(from, CacheState.DOWNLOADING);
					broadcastDownloading(from, to);
		    	}
		    }
		    
		    if ("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
		    	String from = null, to = null;
		    	from = i.getStringExtra(EXTRA_FROM_URI);
		    	if(from != null && from.length() > 0 && cache.contains(from)) {
		    		to = i.getStringExtra(EXTRA_TO_PATH);
		    		// Marks the entry complete and DOWNLOADED; deleteCachedFile later reverses
		    		// both by marking it not completed and READY.
		    		cache.setCompleted(from, true);
		    		cache.setStatus(from, CacheState.DOWNLOADED);
		    		// The autoplay flag echoes the value enqueueDownload put into the download
		    		// intent, so listeners know whether to start playback.
		    		boolean autoplay = i.getBooleanExtra(EXTRA_AUTOPLAY, false);
					broadcastDownloaded(from, to, autoplay);
		    	}
		    }
		    else if("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.CANCELLED".equals(action)) {
		    	String from = null;
		    	from = i.getStringExtra(EXTRA_FROM_URI);
		    	if(from != null && from.length() > 0 && cache.contains(from)) {
		    		// A cancelled download only updates the entry's status here; no
		    		// BROADCAST_CANCELLED is sent, as that action is used for saves and loads.
		    		cache.setStatus(from, CacheState.CANCELLED);
		    	}
		    }
		    else if("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.ERROR".equals(action)) {
		    	String from = null;
		    	from = i.getStringExtra(EXTRA_FROM_URI);
		    	if(from != null && from.length() > 0 && cache.contains(from)) {
		    		cache.setStatus(from, CacheState.ERROR);
			    	// Without message text the generic error broadcast is sent instead, which
			    	// carries an empty EXTRA_FILE.
			    	String message = i.getStringExtra(EXTRA_ERROR_MESSAGE);
			    	if(message != null && message.length() > 0) {
						broadcastError(message);
			    	} else {
						broadcastError();
			    	}
		    	}
		    }
		}
	}
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Current cache map; it starts as a fresh AudioCacheMap, may be replaced wholesale by a load,
	 * and becomes null in onDestroy, which is why the methods that use it check for null.
	 */
	private CacheHolder cache = new AudioCacheMap();
	
	
	
	/**
	 * Returns true as soon as caching is enabled and a stored entry is found, before the deletion
	 * finishes; the outcome arrives later as a DELETED or ERROR broadcast from the callback. If
	 * the file is already gone, the entry is reset to READY at once with no broadcast. An empty
	 * path returns true with nothing changed.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if(cache == null || fromUri == null || fromUri.length() <= 0 || !CachePrefs.isEnabled() || !cache.isStored(fromUri)) {
			return false;
		}
		
		String path = cache.getFilePath(fromUri);
		if(path != null && path.length() > 0) {
			// Final copy of the path for use inside the anonymous callback.
			final String p = path;
			File f = new File(path);
			if(f.exists()) {
				FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean result) {
						if(result) {
							// The entry stays in the map but becomes not completed and READY;
							// because the file no longer exists, a later enqueueDownload fetches
							// it again.
							cache.setCompleted(fromUri, false);
							cache.setStatus(fromUri, CacheState.READY);
							broadcastDeleted(fromUri, p);
						} else {
							broadcastError(getString(R.string.unable_to_delete_file, p), fromUri);
						}
					}
				});
				deleteTask.execute(path);
			} else {
				cache.setCompleted(fromUri, false);
				cache.setStatus(fromUri, CacheState.READY);
			}
		}
		
		return true;
	}
	
	
	
	
	
	/**
	 * Returns true when an existing file is reused or a download is started. It returns false for
	 * an empty URI or when caching is disabled. Reuse is checked before the enabled flag, so a
	 * file already on disk is still offered while caching is off. With overwrite, or when the
	 * stored file has disappeared, a new path is generated and FileDownloader is started, and
	 * progress then arrives through the downloader receiver.
	 */
	public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay) {
		if(cache == null || fromUri == null || fromUri.length() <= 0) {
			return false;
		}
		
	    if(!overwrite && cache.isStored(fromUri)) {
			String path = null;
			path = cache.getFilePath(fromUri);
			File f = new File(path);
			if(f.exists()) {
				cache.setStatus(fromUri, CacheState.READY);
				broadcastAlreadyInCache(fromUri, path, autoplay);
				return true;
			}
	    }
		if(CachePrefs.isEnabled()) {
			cache.setStatus(fromUri, CacheState.QUEUED);
			
			File f = new File(cache.getPath());
			// Creates the cache directory before the download is started; mkdirs just returns
			// false when it already exists.
			f.mkdirs();
			
			// The generated path replaces any earlier path recorded for this URI, including when
			// overwriting.
			String path = cache.generatePath(fromUri);
			cache.setPath(fromUri, path);
			
			Intent i = new Intent(this, FileDownloader.class);
			i.putExtra(EXTRA_FROM_URI, fromUri);
			i.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
			// Requests audio content and lists text/html as unacceptable, for FileDownloader to
			// apply to the response.
			i.putExtra("com.mimelor.soundbird.finchsoundbird.extra.ACCEPT_HEADER", "audio/*");
			i.putExtra(EXTRA_AUTOPLAY, autoplay);
			i.putExtra(EXTRA_OVERWRITE, overwrite);

			ArrayList<String> list = new ArrayList<String>();
			list.add("text/html");
			i.putStringArrayListExtra("com.mimelor.soundbird.finchsoundbird.extra.UNACCEPTABLE_MIME_TYPES", list);
			
			startService(i);
			
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Only an entry in the DOWNLOADING state gets a CANCEL intent sent to FileDownloader. A QUEUED
	 * entry, like every other state, is left untouched.
	 */
	public final void cancelDownload(String fromUri) {
		if(cache == null || fromUri == null || fromUri.length() <= 0) {
			return;
		}
		CacheState c = cache.getStatus(fromUri);
		if(c == CacheState.QUEUED) {
		} else if(c == CacheState.DOWNLOADING) {
			Intent i = new Intent("com.mimelor.soundbird.finchsoundbird.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
	    	i.putExtra(EXTRA_FROM_URI, fromUri);
	    	AudioCacheService.this.startService(i);
		}
	}
	
	/**
	 * The state is sent as its enum name, so receivers turn it back with CacheState.valueOf; the
	 * URI travels under EXTRA_FILE rather than EXTRA_FROM_URI.
	 */
	final void broadcastStatusChange(String from, CacheState status) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_STATUS_CHANGE);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_STATUS, status.name());  
        i.putExtra(EXTRA_FILE, from);  
        sendBroadcast(i);
	}
	
	private final void broadcastAlreadyInCache(String from, String to, boolean autoplay) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_ALREADY_IN_CACHE);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FROM_URI, from);
        i.putExtra(EXTRA_TO_PATH, to);
		i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
	}
	
	private final void broadcastDownloading(String from, String to) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_DOWNLOADING);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FROM_URI, from);  
        i.putExtra(EXTRA_TO_PATH, to); 
        sendBroadcast(i);
	}

	private final void broadcastDownloaded(String from, String to, boolean autoplay) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_DOWNLOADED);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FROM_URI, from);  
        i.putExtra(EXTRA_TO_PATH, to);  
		i.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(i);
	}
	
	/**
	 * Carries only the filename, so the same intent reports either a cancelled save or a cancelled
	 * load.
	 */
	final void broadcastCancelled(String file) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_CANCELLED);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FILENAME, file);  
		sendBroadcast(i);
	}

	private final void broadcastDeleted(String from, String path) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_DELETED);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FROM_URI, from);  
        i.putExtra(EXTRA_TO_PATH, path);  
		sendBroadcast(i);
	}
	
	private final void broadcastSaved(String file) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_SAVED);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FILENAME, file);  
		sendBroadcast(i);
	}
	
	private final void broadcastLoaded(String file) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_LOADED);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FILENAME, file);  
		sendBroadcast(i);
	}
	
	private final void broadcastError(String message) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_ERROR);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(i);
	}
	
	/**
	 * Error variant carrying both the message and the URI, used when deleting a cached file fails.
	 */
	private final void broadcastError(String message, String file) {
		Intent i = new Intent();  
        i.setAction(BROADCAST_ERROR);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_ERROR_MESSAGE, message);  
        i.putExtra(EXTRA_FILE, file);
		sendBroadcast(i);
	}
	
	/**
	 * Generic error with an empty EXTRA_FILE, used for failed saves and loads and for download
	 * errors without message text.
	 */
	final void broadcastError() {
		Intent i = new Intent();  
        i.setAction(BROADCAST_ERROR);  
        i.addCategory(Intent.CATEGORY_DEFAULT);  
        i.putExtra(EXTRA_FILE, "");
		sendBroadcast(i);
	}
	
	
	
	
	/**
	 * Optional outside listener, called after the STATUS_CHANGE broadcast by the forwarding
	 * listener attached in onCreate and after each load; it is not handed to the map itself.
	 */
	private StatusListener statusListener;
	
	/**
	 * This and the CacheHolder methods below forward to the current map; once cache is null,
	 * queries answer false, CacheItem.empty(), NONE or an empty string and setters do nothing.
	 */
	@Override
	public final boolean contains(String from) {
		return cache != null ? cache.contains(from) : false;
	}
	
	@Override
	public final boolean isStored(String from) {
		return cache != null ? cache.isStored(from) : false;
	}
	
	@Override
	public final CacheItem getItem(String from) {
		return cache != null ? cache.getItem(from) : CacheItem.empty();
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String from) {
		return cache != null ? cache.getStatus(from) : CacheState.NONE;
	}
	
	@Override
	public final String getPath() {
		return cache != null ? cache.getPath() : "";
	}
	
	@Override
	public final String getFilePath(String from) {
		return cache != null ? cache.getFilePath(from) : "";
	}
	
	@Override
	public final String getFileName(String from) {
		return cache != null ? cache.getFileName(from) : "";
	}
	
	@Override
	public final String generatePath(String from) {
		return cache != null ? cache.generatePath(from) : "";
	}

	/**
	 * Replaces only the outside listener; the map keeps the forwarding listener, so broadcasts
	 * continue either way.
	 */
	@Override
	public final void setStatusListener(StatusListener listener) {
		this.statusListener = listener;
	}
	
	@Override
	public final void setPriority(String from, int priority) {
		if(cache != null) {
			cache.setPriority(from, priority);
		}
	}

	@Override
	public final void setStatusWithCode(String from, int code, CacheState status) {
		if(cache != null) {
			cache.setStatusWithCode(from, code, status);
		}
	}
	
	@Override
	public final void setStatus(String from, CacheState status) {
		if(cache != null) {
			cache.setStatus(from, status);
		}
	}
	
	@Override
	public final void setPath(String from, String path) {
		if(cache != null) {
			cache.setPath(from, path);
		}
	}
	
	@Override
	public final void setCompleted(String from, boolean completed) {
		if(cache != null) {
			cache.setCompleted(from, completed);
		}
	}

	
	
	
	

	
	
	
	private final Handler handler = new Handler();

	/**
	 * RECEIVER_NOT_EXPORTED exists from API 33, so newer devices register receivers that take only
	 * broadcasts from this app, while older ones use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver r, IntentFilter f) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(r, f);
		}
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this service, through which clients reach the
	 * CacheHolder methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them had
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Ensures a fresh map exists, replacing the shared EMPTY instance, before hooking the
	 * forwarding listener to it. Then registers each receiver only if it is not registered yet,
	 * and resets the saving and loading state that the receivers check.
	 */
	@Override
	public void onCreate() {  
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setStatusListener(new StatusListener() {
			@Override
			public void onStatusChanged(String from, CacheState status) {
				broadcastStatusChange(from, status);
				if(statusListener != null) {
					statusListener.onStatusChanged(from, status);
				}
			}
		});
		
		if(downloaderReceiver == null) {
		    // Register receiver
			IntentFilter f = new IntentFilter("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.DOWNLOADED");
	        f.addAction("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.DOWNLOADING");
	        f.addAction("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.CANCELLED");
	        f.addAction("com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.ERROR");  
	        f.addCategory(Intent.CATEGORY_DEFAULT);
	        // Register receiver
	        downloaderReceiver = new FileDownloaderReceiver();  
	        if(downloaderReceiver != null) {
	        	registerAppReceiver(downloaderReceiver, f);
	        }
		}
		
		// Register saver broadcast receiver
		if(saverReceiver == null) {
			IntentFilter fsv = new IntentFilter("com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.SAVED");  
	        fsv.addAction("com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.CANCELLED");  
	        fsv.addAction("com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.ERROR");
	        fsv.addCategory(Intent.CATEGORY_DEFAULT);
	    	// Register receiver
	        saverReceiver = new AudioCacheSaverReceiver();  
	        if(saverReceiver != null) {
	        	registerAppReceiver(saverReceiver, fsv);
	        	saving = false;
	        	savingFilename = "";
	        }
		}
		
		// Register loader broadcast receiver
		if(loaderReceiver == null) {
			IntentFilter fld = new IntentFilter("com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.LOADED");  
	        fld.addAction("com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.CANCELLED");  
	        fld.addAction("com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.ERROR");
	        fld.addCategory(Intent.CATEGORY_DEFAULT);  
	    	// Register receiver
	        loaderReceiver = new AudioCacheLoaderReceiver();  
	        if(loaderReceiver != null) {
	        	registerAppReceiver(loaderReceiver, fld);
	        	loading = false;
	        	loadingFilename = "";
	        }
		}
    }
	
	@Override
    public void onDestroy() {   
        if(downloaderReceiver != null) {
	        // Unregister receiver
	        unregisterReceiver(downloaderReceiver);
	        downloaderReceiver = null;
        }
        
        if(saverReceiver != null) {
	        // Unregister receiver
	        unregisterReceiver(saverReceiver);
	        saverReceiver = null;
	        saving = false;
	    	savingFilename = "";
        }
        
        if(loaderReceiver != null) {
	        // Unregister receiver
	        unregisterReceiver(loaderReceiver);
	        loaderReceiver = null;
	        loading = false;
	        loadingFilename = "";
        }

    	// Saves the loaded map before shutting down. This must run before cache is set to null,
    	// because startSave returns early without a map. It does nothing if no file was ever
    	// loaded. The saver receiver is already unregistered, so this save's result is not
    	// reported by this service.
    	startSave(loadedFilename);
    	
        if(cache != null) {
        	// Detaches the forwarding listener so the map no longer calls back into this destroyed
        	// service.
        	cache.setStatusListener(null);
        }
        cache = null;
    }
	
	
	/**
	 * Dispatches on the intent action. Save and load fall back to a default filename when none is
	 * given, while download and delete read the URI and flags from the extras. START_NOT_STICKY
	 * keeps the system from recreating the service after killing it unless new start intents are
	 * pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {
		} else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				filename = "com.mimelor.soundbird.finchsoundbird_cache.dat";
			}
			startSave(filename);
		} else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0) {
				filename = "com.mimelor.soundbird.finchsoundbird_cache.dat";
			}
			startLoad(filename);
		} else if(action.equals(ACTION_SET_ITEM)) {
		} else if(action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			enqueueDownload(fromUri, overwrite, autoplay);
		} else if(action.equals(ACTION_DELETE)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
		}
		return Service.START_NOT_STICKY;
	}
}
