/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloads through a bound AudioCacheService.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes each step
 * so the pairs stay balanced. The playlist is either built at once from resource arrays or, when
 * expandable, requested from Audio267936_PlaylistManager through LOAD and EXPAND intents, whose
 * results come back as broadcasts that swap in the new list and sync it with the service. Shuffle
 * and repeat modes are kept in shared preferences and copied onto both the local playlist and the
 * service's playlist. Long-press menu entries set ringtones behind a two-stage permission flow,
 * share text, manage cached downloads and open a track-info dialog filled by background metadata
 * tasks.
 */
package com.mimelor.soundbird.finchsoundbird;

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
 * The activity is its own click, track-click and track-menu listener, so refreshList passes this
 * same instance three times to PlaylistAdapter.
 */
public class Audio267936 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Set by onToolbarSwatchReady only when it receives a value other than -1, and used there as
	 * the background of the music_controls layout.
	 */
	private int toolbarColor;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View trackInfoView;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * -1 means not yet set; onCreate fills it once from AppInfo, and the share paths pass it to
	 * AppInfo.getAppName when building fallback share text.
	 */
	int accentColor = -1;

	/**
	 * The menu group (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
	 * permission step. Both carry the request across the system settings screen and the runtime
	 * permission dialog, and each outcome of those steps puts them back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Display rotation captured at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	private static boolean firstLaunch = true;

	/**
	 * The last text given to setTrackTitle; saved in onSaveInstanceState and shown again on
	 * restore, and compared with the no_track string by AudioServiceReceiver to decide whether to
	 * blank the title.
	 */
	private String statusText;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag; onCreate clears it at start-up.
	 */
	private boolean pendingRefresh;
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshProgress runs before the menu exists, so onCreateOptionsMenu can expand
	 * the refresh item once it is created.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;

	/**
	 * Taken from the binder in playlistConnection and cleared in onDestroy; the null checks around
	 * it cover the time before the connection arrives.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private CacheHolder cacheTask;
	private CacheUpdateTask cacheUpdateTask;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Reused by showToast, so quick successive messages update one toast instead of creating a new
	 * one each time.
	 */
	private Toast toast = null;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called; onStart checks both so a connection still in progress is not
	 * requested twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Holds the return of bindService until onServiceConnected sets it, and decides whether onStop
	 * unbinds cacheConnection.
	 */
	private boolean cacheBound;

	/**
	 * The item whose info is being fetched while dialog 3 is open; saved as a Parcelable so a
	 * recreated activity knows a fetch was running.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Texts shown in dialog 2; they are written by showTrackInfo, saved and restored through the
	 * Bundle, so the dialog can be filled again after recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the description in dialog 2, restored by posting a scrollTo once the dialog
	 * is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * Compared with a live stream's uri by isNewHtml; when they are equal, dialog 3 shows an empty
	 * result instead of starting a metadata fetch.
	 */
	volatile String lastBadHtml;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread's
	 * looper, where the dialogs and views are touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Color used for the playback controls
	 */
	private int iconColor = 0xDFFFFFFF;

	/**
	 * Color used for shuffle/repeat indicators when set to off
	 */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Adopts the service's playlist when it is the same list, or hands the service this activity's
	 * playlist when the service has none; in both cases autoplay is turned off so binding never
	 * starts playback by itself.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; the cast assumes the binder is a
			// ServiceBinder holding an AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// A service already paused when the activity connects gets the blinking time label at
			// once, as the Paused broadcast would have done.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					// Switching to the service's own instance lets the list and the service share
					// one current index and playback state, and the adapter is rebound to it. If
					// the service holds a different non-empty list, nothing is swapped and the
					// service keeps its own list.
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					// With no list or an empty one in the service, this activity's list is
					// installed without autoplay, so a later play action refers to it.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// Redraws the shuffle and repeat buttons from the stored preferences now that service
			// state is known.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at this activity's cache file, then runs CacheUpdateTask to
	 * reconcile stored cache states with the playlist; onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.switchCache("Audio267936_cache.dat");
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio267936.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the label between shown and hidden; stopBlinking and onStop
				// force it back to visible so it never stays hidden.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio267936_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Reads the service position once a second and reposts itself only while the service reports
	 * playing, so the loop ends on its own after a pause or stop; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the label then shows 0:00. For example
					// 75000 ms would be shown through TimeFormat.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestSettingsPermission uses when opening the system
		// write-settings screen. If the user granted it and a request is still pending, the flow
		// moves on to the storage permission step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					handleStorageAction(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View view) {
		int id;
		if (view != null) {
			id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always installs this activity's playlist in the service, replacing
					// whatever it held, then sends the play action with the current index, or 0
					// without a playlist; an index of 4 sends TRACK_INDEX 4.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio267936.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio267936.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio267936.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this list, previous and next go to the service.
				// Otherwise only the local current index moves and the list is redrawn, so the
				// highlighted row changes without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio267936.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio267936.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes, while repeat cycles OFF to ONE_TRACK to
				// ALL_TRACKS and back to OFF, each change followed by a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	 * The group id picks the action and the item id is the track position, as
	 * onCreateTrackContextMenu adds it for groups 1 to 4 and 6. Ringtone, notification and alarm
	 * need WRITE_SETTINGS first; without it requestSettingsPermission stores the request and
	 * onActivityResult resumes it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		String shareText;
		int groupId;
		int id = item.getItemId();
		if (id != -1) {
			groupId = item.getGroupId();
			if (groupId == 1) {
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(1, id);
					} else {
						requestSettingsPermission(1, id);
					}
				}
			} else if (groupId == 2) {
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(2, id);
					} else {
						requestSettingsPermission(2, id);
					}
				}
			} else if (groupId == 3) {
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						handleStorageAction(3, id);
					} else {
						requestSettingsPermission(3, id);
					}
				}
			} else if (groupId == 4) {
				if (shareMenuEnabled) {
					intent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(id);
						if (ai != null) {
							shareText = describeTrack(ai);
							// The fallback text names the app through AppInfo when the track
							// description comes back empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			} else if (groupId == 6) {
				// Dialog 3 is only opened here; its onPrepareDialog reads pendingTrackInfoItem and
				// starts the fetch.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						ai.type.isLiveStream();
						pendingTrackInfoItem = ai;
						showDialog(3);
					}
				}
			} else if (groupId == 11) {
				// Groups 11 and 12 both enqueue a download of a downloadable, non-live item and
				// differ only in the last flag and the AUTOPLAY extra. Without a bound cache
				// service the request goes as an intent that starts AudioCacheService.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(ai.uri, false, true);
						} else {
							Intent downloadIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			} else if (groupId == 12) {
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(ai.uri, false, false);
						} else {
							Intent downloadIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", ai.uri);
							downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			} else if (groupId == 13) {
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						cacheService.cancelDownload(ai.uri);
					}
				}
			} else if (groupId == 14) {
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
			} else if (groupId == 15) {
				playTrackAt(id);
				getEventName();
				getActivityTitleForAnalytics();
			} else if (groupId == 16) {
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track, so other rows cannot pause unrelated playback.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, Audio267936.this, audioService.getClass()));
					}
				}
			} else if (groupId == 17) {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, Audio267936.this, audioService.getClass()));
					}
				}
			} else if (groupId == 18) {
				// Restart seeks the current track to 0 and sets its cache priority to 0; for other
				// rows only the cache priority is set, and the list is redrawn whenever something
				// changed.
				if (audioService != null && playlist != null) {
					boolean update;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPriority(playlist.getUri(id), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setPriority(playlist.getUri(id), 0);
						update = true;
					} else {
						update = false;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (groupId == 19) {
				// Deleting falls back to a DELETE intent carrying the uri when the cache service
				// is not bound.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(id);
					if (ai != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(ai.uri);
						} else {
							Intent deleteIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", ai.uri);
							startService(deleteIntent);
						}
					}
				}
			} else {
				result = super.onContextItemSelected(item);
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showingInfo = false;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio267936_activity_title);

		// The controls layout is inflated into the stub; NO_ID keeps the id given in the
		// music_controls layout on the inflated root.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields so updatePlayPauseButtons can toggle them without
		// finding them again.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The adapter is attached later by refreshList once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}

		// Restores dialog and menu state. showingInfo becomes true when dialog 2 was open or a
		// fetch was pending, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingInfo = showingTrackInfo;
			if (pendingTrackInfoItem != null) {
				showingInfo = true;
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

		pendingRefresh = false;

		// If the manager is not already loading, an expandable playlist is read from its JSON
		// cache with a one-day limit (0 forces a reload while track info is involved), while a
		// fixed playlist is built directly from the resource arrays. If a load is running, no
		// second one starts and its result arrives by broadcast.
		if (!Audio267936_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio267936_track_types, R.array.Audio267936_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long duration = 86400000L;	// set cache to 1 day by default
				if (showingTrackInfo || showingInfo) {
					duration = 0L;		// if showing track info, retrieve a new playlist immediately
				}
				loadPlaylist(duration);
			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio267936/playlist_750575_672437_267936";

				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Audio267936_track_files,
						R.array.Audio267936_track_titles,
						R.array.Audio267936_track_descriptions,
						R.array.Audio267936_track_types
						);

				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes the flags here; after recreation they came from the
			// Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio267936_track_types, R.array.Audio267936_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio267936_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the icon color from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;

		switch (id) {
			// Dialog 2 is built once; both closing paths clear showingTrackInfo, and its content
			// is filled on each showing in onPrepareDialog.
			case 2: // SHOWING_TRACK_INFO
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
				break;
			// Cancelling stops the fetch and removes the dialog, so the next showDialog(3) builds
			// and prepares it again and starts a new fetch.
			case 3: // GETTING_TRACK_INFO
				ProgressDialog progressDialog;
				result = progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the action bar with its icon when visible, otherwise removed from the
		// menu.
		if (shareOptionVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists; a progress request made before
		// the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Each entry uses the track position as its item id, which onContextItemSelected reads back
	 * through getItemId.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					menu.setHeaderTitle(ai.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices with a phone radio, as
				// hasCellularPhone reports.
				if (ringtoneMenuEnabled && hasCellularPhone()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
				// The last argument is true only when the service plays this list, this row is its
				// current track and the service has a track; isPlayingCurrentPlaylist being true
				// ensures audioService is not null before hasTrack is called.
				TrackMenuEntries.add(menu, position, ai, cacheService, audioService,
						isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && audioService.hasTrack());
			}
		}
	}

	/**
	 * Cancels a running metadata fetch and drops the pending item and service reference so late
	 * callbacks find nothing to act on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.refresh) {
			// The scroll position is saved before the manager is asked to rebuild the playlist, so
			// refreshList can scroll back to it.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.share) {
			AudioItem ai;
			String title;
			String shareText = "";
			Intent intent;
			// Share text prefers the service's now-playing text, appending the uri for web links.
			// For title X and a web link U the text is the listening_to string for X, a space,
			// then U. Without a service track the local current item is described, and empty text
			// falls back to the app name.
			if ((audioService != null) && (audioService.hasTrack())) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
				}
				ai = audioService.getCurrentItem();
				if (ai != null) {
					if (ai.isWebLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += ai.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

			startActivity(intent);
			result = true;
		} else if (id == R.id.shuffle_mode_off) {
			// The two shuffle items leave result false, so the item is also passed to the
			// superclass.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio267936.this, audioService.getClass()));
			}
			result = true;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Stores the list scroll position, playback state and current index in the activity
	 * preferences.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: // SHOWING_TRACK_INFO
				// Each optional field shows its heading, divider line and text only when it is
				// non-empty and hides all three otherwise; an empty title shows track_has_no_title
				// instead.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleView != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								titleView.setText(trackInfoTitle);
							} else {
								String title = getString(R.string.track_has_no_title);
								titleView.setText(title);
							}
						}
						View topLine = trackInfoView.findViewById(R.id.artist_heading);
						View leftLine = trackInfoView.findViewById(R.id.artist_line);
						final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (topLine != null) {
								topLine.setVisibility(View.VISIBLE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.VISIBLE);
							}
							if (artistView != null) {
								artistView.setText(trackInfoArtist);
								artistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (topLine != null) {
								topLine.setVisibility(View.GONE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.GONE);
							}
							if (artistView != null) {
								artistView.setVisibility(View.GONE);
							}
						}
						topLine = trackInfoView.findViewById(R.id.album_heading);
						leftLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (topLine != null) {
								topLine.setVisibility(View.VISIBLE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.VISIBLE);
							}
							if (albumView != null) {
								albumView.setText(trackInfoAlbum);
								albumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (topLine != null) {
								topLine.setVisibility(View.GONE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.GONE);
							}
							if (albumView != null) {
								albumView.setVisibility(View.GONE);
							}
						}
						topLine = trackInfoView.findViewById(R.id.year_heading);
						leftLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (topLine != null) {
								topLine.setVisibility(View.VISIBLE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.VISIBLE);
							}
							if (yearView != null) {
								yearView.setText(trackInfoYear);
								yearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (topLine != null) {
								topLine.setVisibility(View.GONE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.GONE);
							}
							if (yearView != null) {
								yearView.setVisibility(View.GONE);
							}
						}
						topLine = trackInfoView.findViewById(R.id.shoutcast_heading);
						leftLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (topLine != null) {
								topLine.setVisibility(View.VISIBLE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastView != null) {
								shoutcastView.setText(trackInfoShoutcast);
								shoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (topLine != null) {
								topLine.setVisibility(View.GONE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.GONE);
							}
							if (shoutcastView != null) {
								shoutcastView.setVisibility(View.GONE);
							}
						}
						topLine = trackInfoView.findViewById(R.id.description_heading);
						leftLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (topLine != null) {
								topLine.setVisibility(View.VISIBLE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.VISIBLE);
							}
							if (descriptionView != null) {
								descriptionView.setText(trackInfoDescription);
								descriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView =  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted so it runs after the restored text has
									// been laid out.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (topLine != null) {
								topLine.setVisibility(View.GONE);
							}
							if (leftLine != null) {
								leftLine.setVisibility(View.GONE);
							}
							if (descriptionView != null) {
								descriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3: // GETTING_TRACK_INFO
				// Starts the metadata fetch for pendingTrackInfoItem. Every path with an item
				// removes this dialog and opens dialog 2.
				final AudioItem ai = pendingTrackInfoItem;
				if (ai != null) {
					// A live stream is fetched only when its uri differs from lastBadHtml;
					// otherwise the dialog opens at once with an empty result.
					if (ai.type.isLiveStream()) {
						if (isNewHtml(ai.uri)) {
							pendingTrackInfoItem = ai;
							// The callback receives the stream metadata and ends in showTrackInfo,
							// which removes this dialog.
							TrackInfoTask.Callback metadataCallback = new DescribeTrackCallback(this, ai);
							MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
							trackInfoTask = task;
							task.execute(new String[]{ai.uri});
						} else {
							showTrackInfo(ai, TrackResult.empty());
						}
					} else {
						pendingTrackInfoItem = ai;
						AssetInfoCallback callback = new TrackInfoReadyCallback(this, ai);
						// Assets are opened by path, prefixed by the playlist folder when it is
						// non-empty: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
						if (ai.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String fromUri = ai.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null) {
									if (!"".equals(folder)) {
										fromUri = folder + "/" + fromUri;
									}
								}
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
							} catch (IOException e) {
								// When the asset cannot be opened the task is dropped and an empty
								// info dialog is posted for the same item.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new ShowEmptyTrackInfoTask(this, ai));
								}
							}
						} else {
							// Any other non-live item has its metadata read from its uri.
							RemoteMetadataTask task = new RemoteMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{ai.uri});
						}
					}
				} else {
					// No item means nothing to fetch; an error task is posted to the handler
					// instead.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		MenuItem selectedItem;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				shuffleMode = getShuffleMode();
				selectedItem = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				repeatMode = getRepeatMode();
				int position = 0;
				switch (repeatMode) {
					case OFF:
						position = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						position = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						position = R.id.repeat_mode_all;
						break;
					default:
						position = R.id.repeat_mode_off;
						break;
				}
				selectedItem = submenu.findItem(position);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the menu group, because handleStorageAction passes the request type
		// as the code, so 1, 2 and 3 map to ringtone, notification and alarm for the pending
		// track.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared after any result, granted or not.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist: a manager status of EXPANDED triggers a new
		// expansion, SAVED reloads the saved file with a one-day limit, and other states do
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio267936_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);	// set cache to 1 day by default
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing; on restore it defaults to
		// 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read again on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stays true until onStop, so starting again while the first connection is
		// pending does not bind twice.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, Audio267936.this, AudioService.class);
				intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
				bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so register and unregister calls pair up.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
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
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable) {
			if (!Audio267936_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (blinkTask != null) {
			blinkTask.stop();
		}
		// The time label is forced visible in case blinking stopped while it was hidden.
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping the cached title and seek bar views makes setTrackTitle and updateSeekBar find
		// them again, and a null title view makes updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int selectionColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			// The toolbar color is copied onto the controls strip so both share one background.
			LinearLayout contentLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (contentLayout != null) {
				contentLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(selectionColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Icon color comes from selectionColor, or from the toolbar theme's primary text color when it
	 * is -1. inactiveColor is the theme's secondary text color derived from that icon color, or
	 * equals it when the theme attribute is missing; shuffle and repeat start inactive until their
	 * indicators are updated.
	 */
	@SuppressWarnings("deprecation")
	private void applyThemeColors(int selectionColor) {
		if (selectionColor == -1) {
			int contentStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (contentStyle != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, contentStyle));
			}
		} else {
			iconColor = selectionColor;
		}
		inactiveColor = iconColor;
		int contentStyle = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (contentStyle != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, contentStyle), iconColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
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
			textView.setTextColor(iconColor);
		}
	}

	/**
	 * Before API 23 (M) there is no write-settings permission to check, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Seeds the manager with an empty playlist that carries the key, modes and owner class, then
	 * sends the resource array ids and file name. The manager expands the list, saves it because
	 * of SAVE_AFTER_EXPANDING and replies with PLAYLIST_EXPANDED, which PlaylistManagerReceiver
	 * handles.
	 */
	private void expandPlaylist() {

		// Refresh the playlist and expand the Resources
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267936_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio267936/playlist_750575_672437_267936";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio267936_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267936_track_files);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267936_track_titles);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267936_track_descriptions);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267936_track_types);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267936_playlist.json");
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);	// save expanded list to cache
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Runs off the main thread and reads the activity's fields directly. It clears completed flags
	 * whose file is gone or when keeping completed files is off, re-queues queued entries when
	 * auto-download is on, stops PLAYING or STREAMING entries that are not the service's current
	 * track, and marks the current track streaming, playing or paused. Any change makes the result
	 * true.
	 */
	final class CacheUpdateTask extends AsyncTask<Void,AudioItem,Boolean> {

		Audio267936 activity;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCompleted = CachePrefs.isEnabled();
				boolean queueDownloads = CachePrefs.isAutoDownloadEnabled();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					Playlist playlist = activity.playlist;
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean samePlaylist = playlist.isSameAs(audioPlaylist);
					// With a different list in the service, samePlaylist is false, so no row is
					// treated as the playing track.
					AudioItem item = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// The loop checks isCancelled on every track so a cancel from onStop ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean sameItem = audioItem.matches(item);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// With keepCompleted false, each completed entry is reset even
								// when its file exists; with it true, only entries whose file is
								// missing are reset.
								if (cacheItem.completed && !(keepCompleted && activity.cachedFileExists(uri))) {
									activity.cacheService.setCompleted(uri, false);
									result = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (queueDownloads && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(audioItem.uri, false, false);
									}
								} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
									if (!samePlaylist || !sameItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							if (samePlaylist && sameItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					Playlist playlist = activity.playlist;
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.contains(uri)
									&& activity.cacheService.getItem(uri).completed
									&& !(keepCompleted && activity.cachedFileExists(uri))) {
								activity.cacheService.setCompleted(uri, false);
								result = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
			}
			return Boolean.valueOf(result);
		}

		/**
		 * The list is redrawn only when the scan changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
				if (ra != null) {
					ra.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Builds share text from the item: title "Song", artist "A", no album and year "1999" gives
	 * "Song (A, 1999)", and a web link appends a space and the uri. An empty title falls back to
	 * the uri or an empty string, and a null item gives empty text. The result is always wrapped
	 * in the listening_to string.
	 */
	private String describeTrack(AudioItem ai) {
		boolean artist;
		boolean album;
		boolean year;
		String about = "";
		String address;
		if (ai != null) {
			about = ai.title;
			if (about != null && about.length() > 0) {
				String a = ai.artist;
				artist = false;
				if (a != null) {
					if (a.length() > 0) {
						artist = true;
					}
				}
				album = false;
				String al = ai.album;
				if (al != null) {
					if (al.length() > 0) {
						album = true;
					}
				}
				year = false;
				String y = ai.year;
				if (y != null) {
					if (y.length() > 0) {
						year = true;
					}
				}

				if (artist || album || year) {
					about += " (";
					if (artist) {
						about += a;
						if (album) {
							about += ", " + al;
						}
						if (year) {
							about += ", " + y;
						}
					} else if (album) {
						about += al;
						if (year) {
							about += ", " + y;
						}
					} else if (year) {
						about += y;
					}
					about += ")";
				}

				if (ai.isWebLink()) {
					if (about.length() > 0) {
						about += " ";
					}
					address = ai.uri;
					about += address;
				}
			} else {
				address = ai.uri;
				if (address != null && address.length() > 0) {
					about = ai.uri;
				} else {
					about = "";
				}
			}
		}
		about = getString(R.string.listening_to, about);
		return about;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * phone.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * False when the cache service is not bound or the uri is null or empty; otherwise checks the
	 * file at the cache service's path.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAge milliseconds;
	 * the reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.LOAD", null, this, Audio267936_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267936_playlist.json");
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Second permission stage: without external storage permission it asks for it, showing a
	 * rationale dialog first when the system says one is due, and uses the request type as the
	 * code so onRequestPermissionsResult can finish. With permission it sets the track at once and
	 * clears the pending request.
	 */
	private void handleStorageAction(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio267936.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			}
		} else {
			switch (requestType) {
				case 1: {
					setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * First permission stage: OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult continues from there; cancel or dismissal clears the
	 * pending request.
	 */
	private void requestSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * The local current index moves first; the item is then taken from the adapter, and nothing is
	 * played when the adapter or item is missing or the service is not connected. The title view
	 * is dropped so updateSeekBar shows the new title, and when the service is not yet bound the
	 * same intent is used to bind it.
	 */
	private void playTrackAt(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem ai = null;
		PlaylistAdapter ra = (PlaylistAdapter) recyclerView.getAdapter();
		if (ra != null) {
			ai = ra.getItem(index);
		}
		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, Audio267936.this, audioService.getClass());
				intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and rebinds it to the current playlist afterwards, then
	 * scrolls to the position savePosition stored. A pending refresh starts track 0 only when the
	 * service is stopped, or paused on a different list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267936));
			} else {
				PlaylistAdapter pa = (PlaylistAdapter) adapter;
				if (pa != null) {
					pa.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int index = sharedPreferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				boolean same = playlist.isSameAs(current);
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setter because the intent carries only the
	 * file name, so the setter must run before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.action.SAVE", null, Audio267936.this, Audio267936_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267936_playlist.json");
		Audio267936_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the freshly loaded playlist to the service, keeping the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.sync();
				// The caller has already stored the new list in playlist, so this compares the
				// service's list with it; when they are the same instance no index needs carrying
				// over.
				if (!current.isIdentical(playlist)) {
					// A service playing some other list keeps it, and the new list is not handed
					// over.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is searched in the new list by item, then
					// by uri. If the service plays the track at index 3 of the old list and the
					// new list holds it at 5, the new list's current index becomes 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOf(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Shuffles the local list, then the service's list unless it already has the same order as the
	 * local one, as when both are the same instance shuffled just above. The mode is stored with
	 * commit, which writes synchronously, and a toast is shown only for a non-empty message.
	 */
	@SuppressWarnings("ResourceType")
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameOrder = false;
				if (playlist != null) {
					sameOrder = audioPlaylist.hasSameOrder(playlist);
				}
				if (!sameOrder) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service, the local playlist and the preferences, so getRepeatMode
	 * returns it on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The stored name wins, defaulting to OFF; Enum.valueOf throws IllegalArgumentException for a
	 * name that is not a constant. The playlist and service fallbacks run only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same lookup as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row, or 0 when no row is fully visible.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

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
	 * The time views are looked up once and cached; onStop does not clear them.
	 */
	private void setCurrentTime(String position) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(position);
		}
	}

	private void setTotalTime(String position) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(position);
		}
	}

	/**
	 * True when the service's list is the same list as this one by isSameAs, not only the same
	 * instance.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist currentlyPlaying = audioService.getPlaylist();
				if (playlist.isSameAs(currentlyPlaying)) {
					result = true;
				}
			}
		}
		return result;
	}

	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Blinking is stopped only when the label exists, and the label is then made visible.
	 */
	private void stopBlinking() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always finds the seek bar again. It is enabled only when the service plays this list; the
	 * max is the track duration, -1 positions show as 0, the one-second update loop restarts while
	 * playing, and user drags seek the service only for this list.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Needs mounted external storage and rejects live streams; a ringtone is refused on devices
	 * without a phone. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * ringtone type.
	 */
	private void setTrackAs(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();

		if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(trackIndex)) {
					ai = playlist.getItem(trackIndex);
				}
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The stream callback calls this. The task references are cleared at once, and all dialog and
	 * view work is posted to the handler. Artist, album and year are always blanked here. For
	 * example, title "T" with tags "S" becomes "T", two line separators, then "S".
	 */
	void showTrackInfo(final AudioItem ai, final TrackResult tr) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The platform line separator is used to join title and tags, as the comment
					// above describes.
					String intro = System.getProperty("line.separator");
					if (tr != null && tr != TrackResult.empty()) {
						String tags = tr.getSongTitle();
						if (tags.length() > 0) {
							trackInfoTitle = ai.title + intro + intro + tags;
						} else {
							trackInfoTitle = ai.title;
						}
						StringBuilder sb = new StringBuilder();
						// Status reads online when the online count is non-zero, followed by
						// listeners, peak, maximum and bitrate lines.
						String status = tr.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						sb.append(status + intro);
						sb.append(getString(R.string.metadata_current_listeners, tr.currentListeners, tr.uniqueListeners) + intro);
						sb.append(getString(R.string.metadata_peak_listeners, tr.peakListeners) + intro);
						sb.append(getString(R.string.metadata_max_listeners, tr.maxListeners) + intro);
						sb.append(getString(R.string.metadata_bitrate, tr.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = ai.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = ai.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(ai.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons, and it tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu expands the item
	 * when it is created.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's list, apply the stored modes, sync it with the
	 * service and refresh the list; attachToService is decided against the old playlist before the
	 * swap and is false when there is no service or it holds another list. LOADED also saves the
	 * list and updates the seek bar; NOT_LOADED builds the list by expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean attachToService = true;
			String action = intent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is read from the manager's static holder, not from the
				// broadcast.
				Playlist loaded = Audio267936_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio267936_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateIndicators();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is hidden even when the manager returned no list.
				hideRefreshProgress();
			} else if (!"com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mimelor.soundbird.finchsoundbird.Audio267936.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusExtra = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
				if (statusExtra != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list. State changes
	 * update the title, buttons, seek bar and blinking, then redraw the list; Preparing resets
	 * progress to 0:00 and shows the pause button before playback starts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
					intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(stateExtra)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra counts as 0.
						int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; non-empty text is blanked when the service is
					// stopped and the title does not already show no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	private void showToast(String message) {

		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Only ringtone, notification and alarm types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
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
	 * The pause button shows only when playing and the service holds this list; otherwise play
	 * shows, so exactly one of the two is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = false;
		if (isPlaying) {
			if (isPlayingCurrentPlaylist()) {
				show = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it survives a save and
	 * restore.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
}
