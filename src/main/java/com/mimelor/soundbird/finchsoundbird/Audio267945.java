/*
 * Runs one screen that lists this screen's tracks, plays them through a bound AudioService, and
 * shows per-track download state from a bound AudioCacheService. The playlist comes from
 * Audio267945_PlaylistManager, which either loads a saved JSON file or builds the list from
 * resource arrays. Its results arrive as broadcasts in PlaylistManagerReceiver, which adopts the
 * new list and hands it to the service through syncPlaylistToService. Playback changes travel back
 * by AudioServiceReceiver broadcasts and by the once-a-second progressRunnable poll, and they
 * drive the seek bar, the time labels and the play/pause buttons. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so every service field can be null
 * whenever a callback runs. Shuffle and repeat modes are kept in a shared preferences file and
 * copied into both the activity's playlist and the service's playlist.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles clicks on its own control buttons and also receives row clicks and
 * context-menu creation for each row from PlaylistAdapter.
 */
public class Audio267945 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean sFirstRun = true;
	/**
	 * Shared by every instance of this activity and consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The track-info fields are filled by showTrackInfo, kept across recreation by
	 * onSaveInstanceState and onCreate, and shown by onPrepareDialog for dialog 2.
	 * showingTrackInfo is cleared by that dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;
	private int displayRotation = -1;
	private boolean retainingInstance;
	private CacheStateTask cacheTask;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress that arrived before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRefresh;
	/**
	 * May be swapped for the service's own Playlist instance when both describe the same list, so
	 * that index changes are seen by both sides.
	 */
	private Playlist playlist;
	private CacheHolder cacheItemRef;
	private PlaylistManagerReceiver playlistReceiver;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int themeIndex = -1;
	private int toolbarColor;
	/**
	 * Both pending fields use -1 for "nothing pending". They carry the request code and the row
	 * index across permission dialogs and the system settings screen, and they are reset after
	 * each outcome.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tints. applyToolbarColors replaces both of them from the toolbar theme or from a
	 * requested color.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound means connected. serviceBindRequested means bindService has been called but the
	 * connection may not exist yet. onStop unbinds if either is set, because a requested binding
	 * must be released even before it connects.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private final Handler handler = new Handler();
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The runnable flips blinkVisible on every timer tick, so the current-time label alternates
	 * between visible and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position while the service is playing, and reschedules itself 1000 ms
	 * later only if it is still playing. This way the poll ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && progressBar != null) {
				int position = audioService.getPosition();
				// The service reports -1 when there is no position, and the label then falls back
				// to 0:00.
				if (position != -1) {
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					progressBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * trackInfoTask is the metadata fetch that is running, and pendingTrackItem is the item it
	 * belongs to. pendingTrackItem is saved as a parcelable so that a recreated activity can
	 * restart the fetch from dialog 3.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem pendingTrackItem;

	/**
	 * Null until playbackConnection connects, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	private ServiceConnection playbackConnection = new ServiceConnection() { // Called when the connection with the service is established
        // Runs on the main thread once binding completes. It wires up the seek bar, restarts the
        // paused blink, and reconciles the playlists: a service with no list or an empty list
        // receives ours, and a service that already holds the same list has its instance adopted
        // here.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to an explicit service that is running in our own process,
            // we can cast its IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            bindSeekBar();
            // The service may already be paused from an earlier session, so the blinking time
            // label is restored on connect.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// Autoplay is turned off and the start index set to 0, so handing over the list
				// does not start playback.
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(newPlaylist)) {
					// Take over the playlist that AudioService already has.
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					// The adapter must show the adopted instance, or the row highlights would
					// follow a list that the service no longer advances.
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Both indicators are redrawn from the stored modes now that the service can answer as
			// well.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
        }
    };
	private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
		// After this activity's cache file is selected, CacheStateTask reconciles the stored
		// download states with the current list in the background.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to AudioCacheService, get its instance from the binder.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			cacheService.switchCache("Audio267945_cache.dat");
			cacheTask = new CacheStateTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheItemRef = null;
		}
	};

    /**
     * A raw AsyncTask. It runs checkCacheState off the main thread and redraws the list on the
     * main thread only if some cache entry changed. onStop cancels it.
     */
    final class CacheStateTask extends AsyncTask {

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		/**
		 * Walks the playlist item by item. Each cached entry that is marked completed loses that
		 * mark unless auto-clean is on and its file still exists. Queued entries are downloaded
		 * when auto-download is on. Stale playing or streaming marks on other tracks become
		 * STOPPED. The service's current track of the same list gets STREAMING, PLAYING or PAUSED.
		 */
		private boolean checkCacheState() {
			boolean changedItem = false;
			// One list and one service are used for the whole pass, even if the fields are
			// replaced or cleared meanwhile.
			final Playlist playlist = Audio267945.this.playlist;
			final AudioService audioService = Audio267945.this.audioService;
			if (playlist != null && cacheService != null) {
				boolean autoclean = CachePrefs.isEnabled();
				boolean autoprecache = CachePrefs.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean sameList = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another list, a placeholder item is used. Every check
					// that relies on thisTrack also requires sameList, so no row is treated as
					// current.
					AudioItem trackItem = (sameList ? audioService.getCurrentItem() : AudioItem.empty());
					int trackCount = playlist.size();
					for (int p = 0; p < trackCount; p++) {
						// Checked for each item, so a cancel from onStop ends the walk early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(p);
						if (item != null) {
							String key = item.uri;
							boolean thisTrack = item.matches(trackItem);
							if (cacheService.contains(key)) {
								CacheItem cacheItem = cacheService.getItem(key);
								// Example: with auto-clean off, every completed entry is reset.
								// With auto-clean on, an entry is reset only when its cached file
								// is gone from disk.
								if (cacheItem.completed) {
									boolean allowed = true;
                                    if (autoclean) {
                                        allowed = !isCachedFileAvailable(key);
                                    }
                                    if (allowed) {
										cacheService.setCompleted(key, false);
										changedItem = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry is handled only by this branch, so the stale
								// playing/streaming check below is skipped for it.
								if (autoprecache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// The item is marked as playing or streaming, but it is not the current track.
									if (!sameList || !thisTrack) {
										cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										changedItem = true;
									}
								}
							}
							// This status update runs whether or not the cache already held the
							// key.
							if (sameList) {
								if (thisTrack) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
											changedItem = true;
										} else {
											cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
											changedItem = true;
										}
									} else if (audioService.isPaused()) {
										cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
										changedItem = true;
									}
								}
							}
						}
					}
				} else {
					// With no playback service bound there is no current track, so only the
					// completed marks are reconciled.
					int trackCount = playlist.size();
					for (int p = 0; p < trackCount; p++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(p);
						if (item != null) {
							String key = item.uri;
							if (cacheService.contains(key)) {
								CacheItem cacheItem = cacheService.getItem(key);
								if (cacheItem.completed) {
									boolean allowed = true;
                                    if (autoclean) {
                                        allowed = !isCachedFileAvailable(key);
									}
                                    if (allowed) {
										cacheService.setCompleted(key, false);
										changedItem = true;
									}
								}
							}
						}
					}
				}

			}
			// True if any setter ran, even one that wrote a state equal to the old one.
			return changedItem;
		}

		@Override
		protected Object doInBackground(Object[] objects) {
			// Boxed because the raw AsyncTask passes its result as an Object.
			return new Boolean(checkCacheState());
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changedItem = (Boolean) result;

			// A cancelled task never touches the views, which may already be gone after onStop.
			if (!isCancelled()) {
				if (changedItem) {
					if (recycler != null) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
                            adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Broadcasts are acted on only while the service holds a list that isSameAs this activity's
	 * list. Updates for any other list are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (isCurrentPlaylistPlaying()) {
				if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
					intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
	
					// Enum valueOf throws when the extra is missing or names no constant, so the
					// service must always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
						// A newly preparing track shows Pause, stops the blink and resets the
						// progress, so the bar does not keep the previous track's position.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
	
							// Switch Play button to Pause
							updatePlayPauseButtons(true);
	
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
	
							// The audio has just been loaded, so reset progress to 0.
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
	
							setCurrentTimeText("0:00");
	
							break;
						case Paused:
							// Switch Pause button to Play
							updatePlayPauseButtons(false);

							if (progressBlinker != null) {
								progressBlinker.start();
							}

							break;
						// onStop sets progressBar to null, so the seek bar is looked up again
						// before it is reset.
						case Stopped:
							if (progressBar == null) {
								progressBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setCurrentTimeText("0:00");

							// Switch Pause button to Play
							updatePlayPauseButtons(false);

							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared on stop unless it already shows the no-track
							// text, which is then kept.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// bindSeekBar sets the new maximum, the times and the listener, and it
						// starts the progress poll.
						case Playing:
							bindSeekBar();
	
							// Switch Play button to Pause
							updatePlayPauseButtons(true);
	
							if (progressBlinker != null && currentTimeView != null) {
								progressBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
	
							break;
						default:
							break;
					}

					// The rows are redrawn after every state change, so the playing row's
					// indicator follows the service.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
					if (progressBar != null) {
						// A missing extra is read as position 0.
						int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no-track text. A non-empty title is blanked while
					// the service is stopped, unless the status already reads no-track.
					if (title == null || title.length() == 0) {
						title = getString(R.string.no_track);
					}
					else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
					setTrackTitle(title);
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
					// A null message leaves the current title as it is.
					String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}

			}

		}
		
	}

	private SetRingtoneReceiver ringtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's
		 * current playlist, NOT_LOADED falls back to expanding the resources, and an expansion
		 * error stops the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Update activity state with result from PlaylistManager.
				
				boolean playlistMatches = (audioService == null? false : audioService.getPlaylist() == null? true : audioService.getPlaylist().isSameAs(playlist));
				// The modes are read from preferences before the new list is adopted, so the list
				// takes on the user's current modes instead of the stored ones. playlistMatches is
				// computed above from the list that is being replaced.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio267945_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced first so the current position carries over. The list
					// is then redrawn, and the loaded list is written back through the manager.
					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					savePlaylist();
					
					// playlistMatches is false whenever audioService is null, so the service is
					// never reached through a null reference here.
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Refreshes the bar and the blink in case the service is already paused on
					// this list.
					bindSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If we have no playlist data available, try expanding the resources
				// into a new playlist.
				expandPlaylist();
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Update activity state with result from PlaylistManager.

				boolean playlistMatches = (audioService == null? false : (audioService.getPlaylist() == null? true : audioService.getPlaylist().isSameAs(playlist)));
				// This mirrors the LOADED branch but calls savePlaylist itself nowhere, because
				// the expand request already asks the manager to save after expanding.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio267945_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Hidden whether or not a playlist arrived, so the progress never stays spinning
				// after an expansion.
				hideRefreshAction();
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Update activity with the error condition from PlaylistManager.
				String stateText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
				if (stateText != null) {
					// Enum valueOf throws on an unknown status name. Only ERROR_EXPANDING has any
					// effect.
					PlaylistStatus state = PlaylistStatus.valueOf(stateText);
					switch (state) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
		
	}

	/**
	 * Row positions below 0, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			// Play the clicked track.
			playTrackAt(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible. refreshList later
	 * scrolls back to it. The playlist's playback state name and current index are saved
	 * alongside. commit writes the values synchronously.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					// Save the latest player state to SharedPreferences
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Reads the REPEAT_MODE name from the shared audio preferences, with OFF as the default. The
	 * playlist, service and OFF fallbacks apply only if no preferences object is returned.
	 * Example: after one tap on the repeat button from OFF, the stored name is ONE_TRACK.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Reads the PLAYLIST_MODE name from the same preferences file, with SEQUENTIAL as the default,
	 * and falls back in the same order as getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE only re-tints the current drawable with the active color. Every other mode restores
	 * the plain shuffle icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list, then to the service's list, then to the indicator
	 * and the preferences. The toast is skipped for a null or empty message, which is how the
	 * options menu calls it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Only reshuffle the service's playlist if it doesn't already share our order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK has its own icon. OFF and ALL_TRACKS share the repeat icon and differ only by
	 * inactive versus active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is told through its setter, while the activity's list has its field set
	 * directly. The stored preference is what getRepeatMode returns next time.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is kept and its text replaced, so quick repeated taps update a single message
	 * instead of queuing several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False when the cache service is not bound or the key is null or empty. Otherwise the check
	 * is whether the cache's file path exists on disk.
	 */
	private boolean isCachedFileAvailable(String key) {
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getFilePath(key)).exists();
	}

	/**
	 * True whenever the service holds a list that isSameAs ours, even while playback is stopped or
	 * paused.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below API 23 the check is skipped and the result is always true.
	 */
	private boolean canWriteSettings() {
		// From API 23, we need to check if we have WRITE_SETTINGS permission.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(Audio267945.this);
		}
		return result;
	}

	/**
	 * Only a device reporting PHONE_TYPE_NONE counts as having no phone. A null TelephonyManager
	 * is treated as a phone being present.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Show the "refresh" action in the action bar, or remember to do so once the menu exists.
	 */
	private void showRefreshAction() {
		// The expanded action view serves as the refresh progress. Clearing the flag stops
		// onCreateOptionsMenu from expanding it again.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stop showing the "refresh" action in the action bar.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Connect the seek bar to AudioService
	 */
	private void bindSeekBar() {
		// Looked up on every call because onStop sets the field to null. The bar is enabled and
		// wired only while the service plays this list, and it is disabled otherwise.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {

				progressBar.setEnabled(true);

				// Example: with a loaded track of duration d, the maximum is d, the bar shows the
				// current position, and both labels are formatted with TimeFormat. A position or
				// duration of -1 shows 0:00.
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// Max is the track duration, in the same units as getPosition and
					// seekTo.
					progressBar.setMax(duration);
					// trackTitleView is null after onStop and after playTrackAt, so the title is
					// refreshed exactly in those cases.
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// The poll starts only while playing, and progressRunnable keeps it going from
					// there.
					if (audioService.isPlaying()) {
						// Playback is running, so start tracking its progress.
						progressBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					progressBar.setProgress(0);
				}

				// Replaced on every bind. A user drag seeks only while this list is still the
				// service's list, and the time label follows the drag either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON file with the given maximum age.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long loadExpiryMillis) {
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.LOAD", null, this, Audio267945_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267945_playlist.json");
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", loadExpiryMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the Playlist object itself is handed over through
	 * the manager's static current-playlist slot before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.SAVE", null, this, Audio267945_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267945_playlist.json");
		Audio267945_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Called when a metadata fetch finishes. The view work is posted to the main-thread handler.
	 * The task and pending item are cleared first, so the cancel handler of dialog 3 no longer
	 * finds a task to cancel.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3); // Track info progress dialog

					String eol = System.getProperty("line.separator");

					// Compared by identity with the shared empty result, which is also what the
					// orientation-change path in onPrepareDialog passes.
					if (result == null || result == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title T and song title S give T, two line separators, then
						// S. An empty song title leaves just T.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// An online value of 0 shows the offline text. Any other value shows
						// online.
						trackInfoShoutcast = (result.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online))
								+ eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ eol + getString(R.string.metadata_bitrate, result.bitrate);
					}
					// This path never fills artist, album or year, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog(2) leads to onPrepareDialog, which copies these fields into the
					// dialog's views.
					showDialog(2); // Track info dialog

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Shows a confirmation dialog with the given text and listeners.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(title)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Exactly one of Play and Pause is visible. The buttons show playing only if the caller says
	 * so and the service is on this list.
	 */
	private void updatePlayPauseButtons(boolean result) {
		boolean playing = (result && isCurrentPlaylistPlaying());

		// Update both the Play and Pause buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null input gives false. Any other value gives true unless it equals lastBadHtml.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		boolean result = false;
		if (html != null) {
			if (!html.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification sound and alarm. The code and row are kept in
	 * fields because a permission prompt answers later in onRequestPermissionsResult. If the
	 * permission is already granted, the sound is set at once and the fields are reset.
	 */
	private void saveTrackWithPermission(int code, int itemIndex) {
		permissionRequestCode = code;
		pendingRingtoneType = itemIndex;

		if (ContextCompat.checkSelfPermission(Audio267945.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio267945.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show dialog explaining why an additional permission is needed.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the field, which still holds the code passed in unless a
								// cancel has reset it.
								ActivityCompat.requestPermissions(Audio267945.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio267945.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						code);
			}
		} else {
			// WRITE_EXTERNAL_STORAGE is already granted
			switch (code) {
				// The switch uses the argument and not the fields, so this path also works when
				// called again from onActivityResult.
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Reset the pending variables.
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Asks first, then opens this app's system write-settings page with request code 50.
	 * onActivityResult picks up the pending code and row from the fields and continues into
	 * saveTrackWithPermission for the storage permission.
	 */
	private void requestWriteSettingsThenSave(int code, int itemIndex) {
		permissionRequestCode = code;
		pendingRingtoneType = itemIndex;

		// We need to use Android system settings to grant this permission.
		// Ask the user if it would be okay to send them there, and if so,
		// send them there.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The package URI opens the write-settings page for this
								// application only.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) { // Returned from the WRITE_SETTINGS screen
			if (canWriteSettings()) {
				// We have now granted WRITE_SETTINGS permission.
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					// The chain continues from WRITE_SETTINGS to the storage permission, which can
					// prompt again.
					saveTrackWithPermission(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				// Reset the pending variables.
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play hands our list to the service and sends the play action with the list's current index,
	 * or 0 when there is no list. Pause and stop just send their actions. Prev and next move the
	 * service when it plays this list, and move only our list's cursor otherwise.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {  // The service plays this playlist, so let it go to the previous track.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) { // We have previously loaded the playlist.
					// Only our list's cursor moves. The adapter redraw shows the new current row
					// without starting playback.
					playlist.previous();

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * The group id encodes the action and the item id encodes the row position.
     * onContextItemSelected decodes both. A row with no item still gets the generic header and the
     * other entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices that report a phone type.
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// The final flag is true only when the row is the service's current track of this
				// list and a track is loaded.
				TrackMenuEntries.add(menu, position, audioItem, cacheService, audioService,
						isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position) && audioService.hasTrack());
            }
        }
    }

    /**
     * Item id -1 and unknown groups go to the base class. Every known group reports the selection
     * as handled, even when a guard prevents any work.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;

							// Dialog 3 is the progress dialog. Its onPrepareDialog step starts the
							// metadata fetch for pendingTrackItem.
							showDialog(3);
						}
					}
					handled = true;
					break;
				case 1: // Ringtone
					if (ringtoneEnabled) {
						// The chain is WRITE_SETTINGS first, then the storage permission, then
						// setRingtone. The same pattern repeats for the notification and alarm
						// groups.
						if (canWriteSettings()) {
							saveTrackWithPermission(1, position);
						} else {
							// The user needs to grant the app WRITE_SETTINGS permission.
							requestWriteSettingsThenSave(1, position);
						}
					}
					handled = true;
					break;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(2, position);
						} else {
							// The user needs to grant the app WRITE_SETTINGS permission.
							requestWriteSettingsThenSave(2, position);
						}
					}
					handled = true;
					break;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveTrackWithPermission(3, position);
						} else {
							// The user needs to grant the app WRITE_SETTINGS permission.
							requestWriteSettingsThenSave(3, position);
						}
					}
					handled = true;
					break;
					case 4: // Share
						if (shareEnabled) {
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null) {
									String extraText = buildNowPlayingText(audioItem);
									if (extraText.length() == 0) {
										extraText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
									}

									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						handled = true;
						break;
					// Live streams and non-downloadable items are skipped. A bound cache service
					// gets the download queued directly; otherwise a DOWNLOAD intent with the URI
					// and autoplay extras starts the cache service.
					case 11: // Cache and play
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable()) {
								String uriString = audioItem.uri;
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										boolean autoplay = true;
                                        cacheService.enqueueDownload(uriString, false, autoplay);
									} else {
										Intent cacheIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										boolean autoplay = true;
                                        cacheIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", autoplay);
                                        startService(cacheIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        handled = true;
						break;
					// Same as cache-and-play, but autoplay is false, so the file is only
					// downloaded.
					case 12: // Cache for later
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable()) {
                                String uriString = audioItem.uri;
								if (!audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										boolean autoplay = false;
                                        cacheService.enqueueDownload(uriString, false, autoplay);
									} else {
										Intent cacheIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										boolean autoplay = false;
                                        cacheIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", autoplay);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                        handled = true;
						break;
					// Cancels the row's download, and only when the cache service is bound. There
					// is no intent fallback here.
					case 13:
						if (playlist != null && cacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
                                String uriString = audioItem.uri;
								cacheService.cancelDownload(uriString);
							}
						}
						handled = true;
						break;
					case 19: // Delete cached file
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
                                String uriString = audioItem.uri;
								if (cacheService != null) {
                                    cacheService.deleteCachedFile(uriString);
                                } else {
									Intent cacheIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        handled = true;
						break;
					// Groups 14 and 15 both start playback of the chosen row.
					case 14:
						playTrackAt(position);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();

						handled = true;
						break;
					case 15:
						playTrackAt(position);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();

						handled = true;
						break;
					case 16: // Pause
                    // Acts only when the row is the service's current track of this list. Autoplay
                    // is turned off before the pause intent is sent.
                    if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 17: // Stop
                    if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
					break;
				case 18: // Rewind to the start
                    if (audioService != null && playlist != null) {
                        // changed decides whether the rows are redrawn. It becomes true when the
                        // current track is seeked to 0 or when a bound cache service had the row's
                        // URI priority set to 0.
                        boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPriority(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(position), 0);
							changed = true;
                        } else {
							changed = false;
						}

                        if (changed) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
						}
					}
					handled = true;
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler exists before any refreshList call, and saved state is restored before deciding how
     * to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267945_activity_title);
		// Set up the embedded music controls.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID makes the inflated root keep the id from its own layout instead of taking one
			// from the stub.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

        // Set up the RecyclerView that holds the track list.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Restore state if any.
        
        if (themeIndex == -1) {
			themeIndex = AppInfo.getAppNameResId(this);
		}
		boolean gettingTrackInfo = false;
		// The restored track-info state lets the track-info dialogs be shown again after
		// recreation. A saved pending item means a fetch was still running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Initialize the playlist.

		pendingRefresh = false;
        
        // If the manager is idle, an expandable list is requested from the saved file, with a
        // one-day age or 0 while track info is involved. A list that cannot be expanded is built
        // synchronously from the resource arrays.
        if (!Audio267945_PlaylistManager.isLoading(this)) {
            // We don't have playlist source data available, so load it now.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio267945_track_types, R.array.Audio267945_track_files);
            if (playlistExpandable) {
                // We CAN expand a playlist from the available audio track resources.
                
                // We need a refresh action button so the user can expand the playlist.
                needRefreshAction = true;

                // Check if the playlist data was saved in persistent storage.
                 long expiryMillis = 86400000; // 1 day
                if (showingTrackInfo || gettingTrackInfo) { // Don't auto-refresh if we're currently getting/displaying track info.
                    expiryMillis = 0;
                }
				loadPlaylist(expiryMillis);
			} else {
                // We CANNOT expand a playlist from the available audio track resources.
                
                // Immediately refresh the list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A fixed key; the same value is used by expandPlaylist.
				expander.key = "Audio267945/playlist_750575_672437_267945";
				expander = expander.fromResources(this, R.array.Audio267945_track_files, R.array.Audio267945_track_titles, R.array.Audio267945_track_descriptions, R.array.Audio267945_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClass = getClass().getName();
				// Built from the files, titles, descriptions and types arrays, using the stored
				// shuffle and repeat modes.
				playlist = expander.build();
                refreshList();
			}
        } else {
			// We have playlist source data available, so we probably already have a playlist.
			if (savedInstanceState == null) {
				// No saved state: check again whether the playlist can be expanded.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio267945_track_types, R.array.Audio267945_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Re-shows the refresh progress when the manager is still expanding, for example after
			// the activity was recreated.
			if (Audio267945_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors derive the active color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Colors the music controls; -1 means derive the colors from the toolbar theme.
	 */
	private void applyToolbarColors(int requestedColor) {
		// The active color is the toolbar theme's primary text color, or the requested color. The
		// inactive color is the theme's secondary text color, with the active color passed along.
		// The playback buttons and labels get the active color, and the shuffle and repeat
		// indicators get the inactive one until their update methods run.
		if (requestedColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(Audio267945.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(Audio267945.this, toolbarTheme));
			}
		} else {
			activeColor = requestedColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(Audio267945.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(Audio267945.this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * When the service has no list, the new list is simply handed over. Otherwise, a service list
	 * identical to ours is replaced directly. One that is not even the same list is left alone
	 * through an early return. A matching one keeps its track position, and the playback state is
	 * copied before the handover.
	 */
	private void syncPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// Keep things synchronized.
				if (!servicePlaylist.isIdentical(playlist)) {  // Different from activity playlist
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Retain Current Position field, if possible
					int setTrack = servicePlaylist.getCurrentIndex();
					// Example: the service list's index 3 no longer holds the service's current
					// item X, and X sits at index 5 of the new list, so 5 becomes the new list's
					// current index. Lookup is by item first, then by URI.
					if (setTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(setTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							// Try to match by item.
							setTrack = newPlaylist.indexOf(serviceItem);
							if (setTrack == -1) {
								// Try to match by URI.
								setTrack = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							setTrack = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(setTrack)) {
						newPlaylist.setCurrentIndex(setTrack);
					}
				}
				// Carry over the service's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
            audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// The inflated view is kept in trackInfoView because onPrepareDialog fills its fields
			// each time the dialog is shown. Both OK and cancel clear showingTrackInfo.
			case 2: // Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
                    .create();
				break;
			// Cancelling the progress dialog stops a running fetch. removeDialog discards the
			// dialog, so the next showDialog(3) builds and prepares it again.
			case 3: // Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The controls background changes only for a requested color. The control tints are reapplied
	 * from destColor each time, and -1 means they come from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int requestedColor, int destColor) {
		if (requestedColor != -1) {
			toolbarColor = requestedColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(destColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Share is pinned to the action bar with its icon when enabled. The refresh item survives only
     * when needRefreshAction is set, and a deferred progress request is then applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
								if (menuItem != null) {
									menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
									menuItem.setIcon(R.drawable.ic_share_black_24dp);
								}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is cleared when there is no refresh action, so showRefreshAction only
		// defers its request.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running metadata fetch and drops the service reference. Unbinding has already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

    /**
     * The shuffle entries leave handled false, so the base class also receives them. The repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		int resultId = item.getItemId();
		if (resultId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (resultId == R.id.refresh) {
			// Save State
			saveScrollPosition();

			// The scroll position is saved first, so refreshList returns to it when the expanded
			// list arrives.
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
		} else if (resultId == R.id.goto_current_track) {
			Toast.makeText(Audio267945.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (resultId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (resultId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (resultId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (resultId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (resultId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (resultId == R.id.share) {
			// With a loaded track, the text is the service's now-playing title, plus the URI for
			// web links. Otherwise the text comes from the playlist's current item. If everything
			// is empty, it names the app.
			String extraText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					extraText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isWebLink()) {
					if (extraText.length() > 0) {
						extraText += " ";
					}
					extraText += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Nothing is prepared yet, so use the playlist's current track.
				extraText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (extraText.length() == 0) {
				extraText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, extraText);

			startActivity(intent);

			handled = true;
		}
        
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Saving on pause means the row and playback state are stored before any recreation or
     * shutdown.
     */
    @Override
    protected void onPause() {
        super.onPause();
		saveScrollPosition();
		
		retainingInstance = false;
	}

    /**
     * Rechecks the shuffle and repeat submenu entries from the stored modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check Shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = subMenu.findItem(shuffleModeItemId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		// Check Repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeItemId = 0;
				switch (repeatMode) {
					case OFF:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeItemId = R.id.repeat_mode_all;
						break;
					default:
						repeatModeItemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatModeItem = subMenu.findItem(repeatModeItemId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For dialog 2, each section's heading, divider and text are shown only when the matching
	 * field is non-empty. For dialog 3, the fetch described below is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) { // Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (titleText != null) {
					// An empty title shows the no-title placeholder instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so that the scroll runs after the description has been laid
							// out. Scrolling earlier would be clamped by an unmeasured view.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}
			}
		} else if (id == 3) { // Getting track info
			// The dialog 3 prepare step starts the metadata fetch. A live stream goes to
			// MetadataFetchTask, an asset to AssetInfoTask, and anything else to
			// RemoteMetadataTask. A stream reports back through showTrackInfo, a file through
			// TrackInfoReadyListener.
			final AudioItem trackItem = pendingTrackItem;
			// pendingTrackItem is read once, so the branches below work on a stable item.
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(trackItem.uri)) {
						pendingTrackItem = trackItem;
						Audio267945TrackLoadCallback listener = new Audio267945TrackLoadCallback(Audio267945.this, trackItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
					} else {
						// We were probably being asked to get Track Info again after a screen orientation change.
						showTrackInfo(trackItem, TrackResult.empty());
					}
				} else if (trackItem.isAsset()) {
					pendingTrackItem = trackItem;
					TrackInfoReadyListener listener = new TrackInfoReadyListener(Audio267945.this, trackItem);
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String uriString = trackItem.uri;
						// Example: folder "sounds" and URI "a.mp3" open the asset "sounds/a.mp3".
						// A null or empty folder uses the URI as it is.
						String folder = (playlist != null ? playlist.folder : null);
						if (folder != null && !"".equals(folder)) {
							uriString = folder + "/" + uriString;
						}
						// openFd throws IOException when the asset cannot be opened as a file
						// descriptor, and this leads to the fallback below.
						AssetFileDescriptor assetFd = getAssets().openFd(uriString);
						task.execute(new AssetFileDescriptor[]{assetFd});
					} catch (IOException e) {
						// On failure the task and pending item are dropped. The progress dialog is
						// then replaced through the handler by the item's own title and
						// description, so this runs after the current showDialog call has returned.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new TrackInfoFallback(Audio267945.this, trackItem));
						}
					}
				} else {
					// Start getting the remote metadata.
					pendingTrackItem = trackItem;
					TrackInfoReadyListener listener = new TrackInfoReadyListener(Audio267945.this, trackItem);
					RemoteMetadataTask task = new RemoteMetadataTask(listener);
					trackInfoTask = task;
					task.execute(new String[]{trackItem.uri});
				}
			} else {
				// With no pending item, for example after recreation without a saved one, the
				// progress dialog is closed again at once, with a toast that track info is unavailable.
				if (handler != null) {
					handler.post(new TrackInfoErrorToast(Audio267945.this));
				}
			}
		}
	}

	/**
	 * Request codes 1, 2 and 3 set the pending row as ringtone, notification or alarm sound when
	 * the grant succeeded. The pending fields are reset afterwards for every code, including codes
	 * handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending variables
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Only an expandable list is refreshed on restart. EXPANDED re-expands it, and SAVED reloads
	 * the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio267945_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// We already have an expanded list, so go straight to that.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				// Check if the playlist data has expired and should be refreshed.
				long expiryMillis = 86400000; // 1 day
				loadPlaylist(expiryMillis);
			}
		}
	}

    /**
     * The first call creates the adapter, with this activity as click and menu listener. Later
     * calls only swap its list. It then scrolls back to the saved row.
     */
    private void refreshList() {
        if (recycler != null) {
			if (recycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267945);
				recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to saved position in list.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 plays when the service is stopped, or when
                // it is paused on a different list. A pause on this same list is left as it is.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Expand the playlist from the available audio track resources through the playlist manager.
	 */
	private void expandPlaylist() {
		// The manager receives a freshly built playlist with this screen's key and modes, plus the
		// resource ids to fill it from. It saves the result to the JSON file and answers with
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267945_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio267945/playlist_750575_672437_267945";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio267945_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267945_track_files);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267945_track_titles);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267945_track_descriptions);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267945_track_types);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267945_playlist.json");
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The refresh progress runs until the EXPANDED or error broadcast hides it.
		showRefreshAction();
	}

	/**
	 * Start playing the track at the given index.
	 */
	private void playTrackAt(int itemIndex) {
		// playlistCopy refers to the same object as the field, so setting its index also moves the
		// activity's cursor.
		final Playlist playlistCopy;
		if (playlist != null) {
			playlistCopy = playlist;
			playlistCopy.setCurrentIndex(itemIndex);
		} else {
			playlistCopy = null;
		}

		// The item is looked up through the adapter. Nothing happens when the row has no item or
		// the service is not connected.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		final AudioItem audioItem = (adapter != null ? adapter.getItem(itemIndex) : null);
		if (audioItem != null) {
			if (audioService != null) {

				Intent intent = null;
					// Autoplay is turned off and the list and index are handed over, so playback
					// comes only from the explicit play intent that follows.
					audioService.setPlaylist(playlistCopy);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPlayAction(), null, Audio267945.this, audioService.getClass());
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", itemIndex);
					startService(intent);

					// Cleared so that bindSeekBar reloads the title from the service.
					trackTitleView = null;

					// Not connected yet: the same play intent is used to bind. Connected: the bar
					// is rebound at once.
					if (!serviceBound) {
						serviceBindRequested = true;
						bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
					} else {
						bindSeekBar();
					}
			}
		}
	}

	private void setRingtone(int itemIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist present, a valid row, not a
		// live stream, and a phone for ringtones. Only after all of them does SetRingtoneService
		// receive the item, the folder and the type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types used by the callers have labels. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String result;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}

	/**
	 * statusText keeps the last title, so it can be saved and compared with the no-track text.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label views are looked up lazily, because they can be null before inflation and after
	 * onStop.
	 */
	private void setCurrentTimeText(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}

	private void setTotalTimeText(String title) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(title);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * The scroll offset is taken from the live dialog only while it is showing. Otherwise no
     * offset is stored, and onCreate reads 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Binds the playback service with its START action, binds the cache service, registers the
	 * three receivers, and finally binds the seek bar. That last step disables the bar until the
	 * service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Set initial stream mode
		streamMode = PodcastPreferences.getPlayerType(this);

		// The two flags keep a restart from binding twice while an earlier request is still
		// connecting.
		if (!serviceBound && !serviceBindRequested) {
			// The service is not bound or connected yet. Connect now.

			// If an existing AudioService is running (i.e. playback of a list was started before),
			// AudioService will provide this activity with its Playlist object,
			// so we don't need to start playback.
			Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);

			serviceBindRequested = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's return value is stored at once, so cacheBound can be true before
			// cacheConnection connects.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
        
        if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267945.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		registerReceiver(playlistReceiver, filter);
        	}
        }
		
		bindSeekBar();
	}

	/**
	 * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
	 * the cache task, unbinds both services, stops the blink, and unregisters every receiver.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Lists that cannot be expanded are rebuilt from resources in onCreate and are never
		// written to the file.
		if (playlistExpandable) {
			// Save the playlist unless the playlist manager is still busy with it.
			if (!Audio267945_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (progressBlinker != null) {
			progressBlinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver  != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }

		trackTitleView = null; // Free the reference to the main view displaying the current track name.
		progressBar = null; // Free the reference to the main view displaying the progress bar.

		// Collapses the refresh progress and clears any deferred request to show it.
		hideRefreshAction();
	}

	/**
	 * Example: title T with artist A and year Y gives "T (A, Y)". Title T with only album B gives
	 * "T (B)". Web links append their URI, and an item without a title falls back to its URI. The
	 * result is always wrapped in the listening-to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistExists = (artist != null && artist.length() > 0);
				boolean albumExists = (album != null && album.length() > 0);
				boolean yearExists = (year != null && year.length() > 0);
				if (artistExists || albumExists || yearExists) {
					String temp = title + " (";
					if (artistExists) {
						temp += artist;

						if (albumExists) {
							temp += ", " + album;
						}
						if (yearExists) {
							temp += ", " + year;
						}
					} else if (albumExists) {
						temp += album;

						if (yearExists) {
							temp += ", " + year;
						}
					} else if (yearExists) {
						temp += year;
					}
					temp += ")";

					title = temp;
				}

				result = title;
				if (audioItem.isWebLink()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += audioItem.uri;
				}
			} else {
				String uriString = audioItem.uri;
				if (uriString != null && uriString.length() > 0) {
					result = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio267945_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
}
