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
 * Receives its own control-button clicks through onClick, and row taps and row context-menu
 * requests from PlaylistAdapter through the two listener interfaces; refreshList passes this
 * activity to the adapter for all three roles.
 */
public class Audio267944 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean sShowHints = true;

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/*
	 * The shared music service.
	 */
	private AudioService audioService;

	/*
	 * Volatile cache of HTML 'bad' response until onSaveInstanceState gets to save it
	 */
	volatile String lastBadHtml;

	/*
	 * Set while the activity is being recreated for a configuration change.
	 */
	private boolean retainingConfig;

	/*
	 * RecyclerView (and layout required by Layout Manager.)
	 */
	protected RecyclerView recyclerView;
	/**
	 * Drives scrolling: refreshList scrolls it to the saved "listIndex" preference, and
	 * savePlaybackState stores its first completely visible row back into that preference.
	 */
	protected LinearLayoutManager layoutManager;

	/*
	 * Action bar refresh button.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu sees it
	 * and expands the refresh action then. It is saved in the instance state so a spinner
	 * requested before recreation still appears afterwards.
	 */
	private boolean progressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist resources are expandable, and it is carried across recreation in the saved
	 * state.
	 */
	private boolean needRefreshAction;

	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears it;
	 * onCreate resets it to false on every creation.
	 */
	private boolean refreshPending;

	/*
	 * The playlist which backs the adapter.
	 */
	private Playlist playlist;

	private CacheHolder cacheConnectionRef;
	/**
	 * The reconciliation pass started on each cache-service connection; onStop cancels it so the
	 * loop, which checks isCancelled each step, ends early.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Views cached on first lookup by findViewById; onStop drops trackTitleView and seekBar so
	 * they are looked up again, and updateSeekBar uses a null trackTitleView as its cue to refill
	 * the title.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * True when the track resources need expansion by the PlaylistManager; it decides whether
	 * onStop saves through the manager and whether onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;

	/**
	 * String resource id of the app name used in fallback share text; -1 means not resolved yet,
	 * and onCreate resolves it once.
	 */
	int sourceLabelId = -1;

	/**
	 * Carries the chosen action across the asynchronous permission round trips: the code is 1 for
	 * ringtone, 2 for notification, 3 for alarm, the arg is the playlist position, and -1 in both
	 * means nothing is pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionArg = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so repeated mode toggles replace the visible text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Replaced by applyToolbarColors from the toolbar theme or from the palette colour; active
	 * tint marks enabled controls and modes that are on, inactive tint marks modes that are off.
	 */
	private int activeTint = 0xDFFFFFFF;
	private int inactiveTint = 0xDFFFFFFF;
	/**
	 * Background of the music-controls layout, set by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and reapplied in
	 * onCreate, and the receivers compare it with the no_track string before clearing the title.
	 */
	private String statusText;

	/**
	 * True while the track-info dialog is meant to be visible; the dialog's OK button and cancel
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll offset of the track-info dialog, read from the live view in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track-info dialog; showTrackInfo fills them, they are saved and restored
	 * with the instance state, and a null or empty value hides that section's heading, rule and
	 * text.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	private View trackInfoView; // layout is audio_track_info

	/**
	 * The item whose information is being fetched; onPrepareDialog reads it to start the fetch,
	 * and it is saved as a parcelable so the fetch starts again after recreation. Null means no
	 * fetch is pending.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running metadata fetch; cancelled with interruption when the progress dialog is
	 * cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;

	/**
	 * serviceBindRequested marks a bind that has been asked for before onServiceConnected sets
	 * serviceBound; onStart binds only when both are false, and onStop unbinds when either is
	 * true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * A non-null receiver is a registered one: onStart creates and registers each when null,
	 * onStop unregisters and nulls them, so each is registered at most once per start.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Holds the boolean that bindService returned in onStart, and is set true again when the
	 * connection arrives.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * Gates for the track context menu entries and their handlers; all start enabled here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * Phase of the blinking time text, flipped on every blink tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the constructing thread's looper, the main thread for an activity; used to post
	 * dialog changes so they run after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Bundle keys shared by onSaveInstanceState, which writes them, and onCreate, which reads them
	 * back.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";

	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";

	/**
	 * Context-menu group ids; every entry's item id is the playlist position, so
	 * onContextItemSelected picks the action from the group and the track from the id. The first
	 * three values match the permission codes 1, 2 and 3.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;

	/**
	 * Group ids for the download and playback entries of the track menu, each dispatched by a case
	 * in onContextItemSelected.
	 */
	private static final int GROUP_PLAY_STREAM = 11;
	private static final int GROUP_CACHE_STREAM = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY_NOW = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_RESET_TRACK = 18;
	private static final int GROUP_DELETE_STREAM = 19;

	/**
	 * Ids for the showDialog family: DIALOG_GET_TRACK_INFO is the progress dialog whose prepare
	 * step starts the fetch, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/*
	 * The id-bearing values of this screen. The players that share it (Audio267916 and the others
	 * with no activity of their own) override them with their own id, resources and
	 * PlaylistManager.
	 */

	/**
	 * The id in this screen's playlist, cache and key file names and in its PlaylistManager's
	 * action and broadcast names.
	 */
	protected String getAudioId() {
		// For "267944", loadPlaylist sends the action
		// "com.mimelor.soundbird.finchsoundbird.Audio267944.PlaylistManager.action.LOAD" with the
		// file name "Audio267944_playlist.json", and the cache connection switches to
		// "Audio267944_cache.dat".
		return "267944";
	}

	protected int getTitleResId() {
		return R.string.Audio267944_activity_title;
	}

	/**
	 * The files, titles, descriptions and types arrays are passed together to
	 * Playlist.isExpandable, to the builder's fromResources and to the manager's EXPAND request,
	 * so the same four ids always travel as a set.
	 */
	protected int getTrackFilesResId() {
		return R.array.Audio267944_track_files;
	}

	protected int getTrackTitlesResId() {
		return R.array.Audio267944_track_titles;
	}

	protected int getTrackDescriptionsResId() {
		return R.array.Audio267944_track_descriptions;
	}

	protected int getTrackTypesResId() {
		return R.array.Audio267944_track_types;
	}

	protected int getRowLayoutResId() {
		return R.layout.audio_list_row_audio267944;
	}

	/** The PlaylistManager that loads, expands and saves this screen's playlist. */
	protected Class<?> getPlaylistManagerClass() {
		return Audio267944_PlaylistManager.class;
	}

	/**
	 * Static status queries on the manager class; onCreate skips a new LOAD while one runs,
	 * onCreate shows the spinner while expanding, and onStop skips a SAVE while one runs.
	 */
	protected boolean isManagerLoading() {
		return Audio267944_PlaylistManager.isLoading(this);
	}

	protected boolean isManagerExpanding() {
		return Audio267944_PlaylistManager.isExpanding(this);
	}

	protected boolean isManagerSaving() {
		return Audio267944_PlaylistManager.isSaving(this);
	}

	/**
	 * onRestart switches on this status: EXPANDED triggers a new expansion and SAVED a reload; any
	 * other status does nothing.
	 */
	protected PlaylistStatus readManagerStatus() {
		return Audio267944_PlaylistManager.readStatus(this);
	}

	/**
	 * The manager's current playlist: savePlaylist and expandPlaylist set it before starting the
	 * manager, and PlaylistManagerReceiver reads it after a LOADED or EXPANDED broadcast.
	 */
	protected Playlist getManagerPlaylist() {
		return Audio267944_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio267944_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/*
	 * The track-info objects of this screen: each player constructs its own small classes.
	 */

	/** Receives a stream's statistics for item. */
	protected TrackInfoTask.Callback newStreamCallback(AudioItem item) {
		// Used by onPrepareDialog for live streams; it is constructed with this activity and the
		// item so the fetch result can be routed back.
		return new Audio267944LoadCallback(this, item);
	}

	/** Receives the tags of item's file. */
	protected AssetInfoCallback newFileTagsCallback(AudioItem item) {
		// Used by onPrepareDialog for asset and remote file items, which read tags instead of
		// stream statistics.
		return new Audio267944TrackInfoCallback(this, item);
	}

	/** Posted when item's asset cannot be opened. */
	protected Runnable newAssetFailedRunnable(AudioItem item) {
		// Posted through handler when the asset cannot be opened, so it runs after onPrepareDialog
		// returns.
		return new Audio267944ResetRunnable(this, item);
	}

	/** Posted when there is no item to look up. */
	protected Runnable newNoItemRunnable() {
		// Posted through handler when the progress dialog is prepared with no pending item.
		return new Audio267944ErrorRunnable(this);
	}

	/*
	 * Service connection
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service in serviceRef; its get result is cast to
			// AudioService.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			// Reconnecting to a paused service starts the blinking current time at once, without
			// waiting for a STATE_CHANGED broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three outcomes: a non-empty service list that isSameAs this one replaces the local
			// object, so both sides share one index and state; an absent or empty service list
			// receives this screen's list; a different non-empty service list is left alone.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						// The adapter is switched to the shared object so row highlights follow
						// the service's index.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// A deferred first-track play waits here when the service was not bound yet; it
				// needs a list, so it only runs inside the playlist check.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/*
	 * Service connection
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Switching must precede the task, because the pass reads entries from whichever cache
			// is current.
			audioCacheService.switchCache("Audio" + getAudioId() + "_cache.dat");
			cacheTask = new CacheRefreshTask();
			// host must be set before execute, since doInBackground and onPostExecute read
			// everything through it.
			cacheTask.host = Audio267944.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheConnectionRef = null;
		}
	};

	/* Toggles visibility of the current time text while paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Polls the service once a second: each run sets progress and time text and reschedules itself
	 * only while the service is playing, so the chain ends on pause or stop and updateSeekBar
	 * starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// The service reports -1 when it has no position; the bar gets -1 and the text
					// shows "0:00".
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for one item and wraps it in the listening_to string. With title "Song",
	 * artist "A", no album and year "1999" the text is "Song (A, 1999)"; a web link adds a space
	 * and its uri. Without a title the uri alone is used, and with neither the text is empty.
	 */
	private String describeItem(AudioItem item) {
		String text;

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				}

				if (item.isWebLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is checked under the "material" name.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Records the action before asking, so the asynchronous results can still find it; when
	 * storage permission is already granted, the action runs at once and the pending values are
	 * cleared.
	 */
	private void ensureStoragePermission(final int code, int arg) {
		pendingPermissionCode = code;
		pendingPermissionArg = arg;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog explains first: OK asks for permission
			// with the stored code, while Cancel or back clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio267944.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionCode);
								break;
							default:
								pendingPermissionCode = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), rationaleListener, cancelListener);
			} else {
				// The request code is the action code, so onRequestPermissionsResult can pick the
				// sound type from it.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		} else { // permission granted
			// Code 1 sets a ringtone, 2 a notification sound, 3 an alarm sound; any other code
			// does nothing.
			switch (code) {
				case 1:
					setAsSound(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(arg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionCode = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * True only with the cache service bound and a non-empty uri whose cache file path exists on
	 * disk.
	 */
	private boolean isFileStored(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Starts the manager with a LOAD request naming this screen's playlist file and a maximum age
	 * in milliseconds; onCreate passes 86400000 (24 × 60 × 60 × 1000) or 0 when track info was in
	 * progress. PlaylistManagerReceiver handles the answer.
	 */
	private void loadPlaylist(long maxAge) {
		Intent mgrIntent =
			new Intent("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.action.LOAD", null, this,
				getPlaylistManagerClass());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio" + getAudioId() + "_playlist.json");
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(mgrIntent);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {

		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout gradientLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (gradientLayout != null) {
				gradientLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is true and the service holds
	 * this screen's list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean show = isPlaying && isPlayingPlaylist();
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

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position, playback state and current index each time the screen goes to
		// the background.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(getTitleResId());

		// The stub and the controls share the id R.id.music_controls; NO_ID leaves the inflated
		// root with the id from its own layout instead of assigning a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton btn;

		btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: it is used without a null check here and in later
		// methods.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (sourceLabelId == -1) {
			sourceLabelId = AppInfo.getAppNameResId(this);
		}

		boolean wasStarted;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);

			pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			// A fetch or dialog that was in progress before recreation makes the manager load with
			// a maximum age of 0.
			wasStarted = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);

		} else {
			wasStarted = false;
		}

		refreshPending = false;

		// When the manager is idle, expandable resources are loaded through it while plain ones
		// are built here; when a load is already running, no second request is sent.
		boolean managerIdle = !isManagerLoading();
		if (managerIdle) {
			playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(), getTrackFilesResId());
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || wasStarted) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// With id "267944" the key is "Audio267944/playlist_750575_672437_267944";
				// expandPlaylist builds the same key, so both paths name the same playlist.
				builder.key = "Audio" + getAudioId() + "/playlist_750575_672437_" + getAudioId();

				builder = builder.fromResources(this, getTrackFilesResId(), getTrackTitlesResId(),
					getTrackDescriptionsResId(), getTrackTypesResId());
				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				// Saved shuffle and repeat modes are applied before build so the first list
				// already uses them.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = this.getClass().getName();

				playlist = builder.build();

				// Attaches the adapter now, since no manager broadcast will arrive for a
				// non-expandable list.
				refreshList();
			}
		} else {
			// The playlist manager is already loading or expanding the playlist.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, getTrackTypesResId(),
					getTrackFilesResId());
				playlistExpandable = needRefreshAction;
			}
			// An expansion already under way shows the refresh spinner, or defers it until the
			// menu exists.
			if (isManagerExpanding()) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Applies the theme's tints now; onToolbarSwatchReady may replace them with palette
		// colours later.
		applyToolbarColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/*
	 * Applies the content color (or the toolbar theme's color when -1) to the music controls.
	 */
	private void applyToolbarColors(int contentTextColor) {

		if (contentTextColor == -1) {
			int contentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (contentTheme != 0) {
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, contentTheme));
			}
		} else {
			activeTint = contentTextColor;
		}

		inactiveTint = activeTint;
		int contentTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (contentTheme != 0) {
			// The secondary text colour of the toolbar theme becomes the inactive tint, passing
			// activeTint in; without a theme both tints are equal.
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, contentTheme), activeTint);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeTint);
		}

		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(activeTint);
		}

		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeTint);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem modeItem;
		SubMenu modeSubMenu;

		modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			modeSubMenu = modeItem.getSubMenu();
			if (modeSubMenu != null) {
				switch (getShuffleMode()) {
					case SEQUENTIAL:
						modeItem = modeSubMenu.findItem(R.id.shuffle_mode_off);
						if (modeItem != null) {
							modeItem.setChecked(true);
						}
						break;
					case SHUFFLE:
					default:
						modeItem = modeSubMenu.findItem(R.id.shuffle_mode_on);
						if (modeItem != null) {
							modeItem.setChecked(true);
						}
						break;
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			modeSubMenu = modeItem.getSubMenu();
			if (modeSubMenu != null) {
				int modeItemId;
				switch (getRepeatMode()) {
					case OFF:
					default:
						modeItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
				}
				modeItem = modeSubMenu.findItem(modeItemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Refresh stores the list position first, then asks the manager for a fresh
				// expansion, which also shows the spinner.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				handled = false;
				// Repeat choices are applied only when a playlist exists; otherwise the item
				// passes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share: {
				String shareText = "";
				// Share text comes from the service's now-playing text when it has a track,
				// skipping the no_track placeholder and appending a web link's uri; otherwise from
				// the local current item; as a last resort it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeItem(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, sourceLabelId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stop goes to the service as a start request carrying its own stop action.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both end the showing state, so a later save does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GET_TRACK_INFO:

				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView textView;

				// A missing title falls back to the track_has_no_title string instead of hiding
				// the row.
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);

				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream statistics and description follow one rule: heading,
				// rule line and text are visible only when the value is non-empty, otherwise all
				// three are GONE.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);

				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);

					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);

					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);

					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);

				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);

					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);

					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);

					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);

				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);

					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);

					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);

					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);

				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);

					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The restored offset is applied in a posted runnable, after the new text
						// has been laid out; before layout the view could not scroll that far.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);

					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);

					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}

		} else if (id == DIALOG_GET_TRACK_INFO) {

			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams fetch statistics only when their uri differs from lastBadHtml; a
				// match skips the network and shows the item's own text with an empty result.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;

						TrackInfoTask.Callback clientHandler = newStreamCallback(item);

						MetadataFetchTask fetchTask = new MetadataFetchTask(clientHandler);
						infoTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {

					pendingTrackInfoItem = item;

					AssetInfoCallback clientHandler = newFileTagsCallback(item);

					if (item.isAsset()) {

						AssetInfoTask assetTask = new AssetInfoTask(clientHandler);
						infoTask = assetTask;

						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "sounds" and uri "a.mp3" the asset path is
							// "sounds/a.mp3"; a null or empty folder leaves just "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

						} catch (IOException e) {
							// On failure the state is cleared and the progress dialog is replaced
							// by the item's title and description in a posted call, which runs
							// after this prepare step has finished.
							e.printStackTrace();

							infoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(newAssetFailedRunnable(item));
							}
						}
					} else {
						// Files that are neither assets nor live streams have their tags read from
						// the uri.
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(clientHandler);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, such as a restore with nothing to fetch, the progress
				// dialog is closed with a toast.
				if (handler != null) {
					handler.post(newNoItemRunnable());
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		// Written even when null, so a restore reads back null rather than a stale value.
		savedInstanceState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);

		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus mgrStatus = readManagerStatus();
			if (mgrStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (mgrStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent svcIntent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this,
				AudioService.class);
			// The player type extra is fixed at 0 here, independent of the playerType preference
			// read above.
			svcIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);

			bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService's result is kept, so a failed bind leaves cacheBound false and onStop
			// skips the unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/* Create receiver for MediaPlayer playback messages. */
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		/* Create receiver for SetRingtone messages. */
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		/* Create receiver for PlaylistManager messages. */
		if (playlistReceiver == null) {
			// Action names include the screen id, so this receiver hears only its own manager's
			// broadcasts.
			IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// No SAVE is sent while one is still running.
		if (playlistExpandable && !isManagerSaving()) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that was requested but not yet connected still has to be undone with the same
		// connection object.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (blinker != null) {
			blinker.stop();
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

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int pos) {

		if (playlist != null && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(GROUP_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
			TrackMenuEntries.add(menu, pos, item, audioCacheService, audioService,
					isPlayingPlaylist() && playlist.isCurrentIndex(pos) && audioService.hasTrack());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {

				case GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// The sound actions first need write-settings access, on Android 6 and
						// later, and then storage permission; both steps carry codes 1, 2 and 3
						// and the position through the pending fields.
						if (canWriteSettings()) {
							ensureStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				case GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent;
						if (playlist != null) {

							AudioItem pickedItem = playlist.getItem(position);
							if (pickedItem != null) {

								String shareText = describeItem(pickedItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
										sourceLabelId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem pickedItem = playlist.getItem(position);
						if (pickedItem != null) {
							pickedItem.type.isLiveStream();
							// The item is stored before showDialog, because onPrepareDialog reads
							// it to start the fetch.
							pendingTrackInfoItem = pickedItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;

				case GROUP_PLAY_STREAM:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						// Only downloadable, non-live items are queued. A bound cache service gets
						// the request directly with autoplay; otherwise a DOWNLOAD intent starts
						// the service with the uri and autoplay extras.
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item2.uri, false, true);
							} else {
								Intent playStream = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								playStream.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", item2.uri);
								playStream.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
								startService(playStream);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				case GROUP_CACHE_STREAM:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(item1.uri, false, false);
								// The break leaves the switch, so the intent path runs only when
								// the cache service is not bound.
								break;
							}
							Intent cacheStream = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							cacheStream.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", item1.uri);
							cacheStream.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
							startService(cacheStream);
						}
					}
					break;

				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem item0 = playlist.getItem(position);
						if (item0 != null) {
							audioCacheService.cancelDownload(item0.uri);
						}
					}
					break;

				case GROUP_PLAY_NOW:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PLAY_TRACK:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case GROUP_PAUSE_TRACK:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case GROUP_STOP_TRACK:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				// On the service's current track, playback seeks to 0 and the cache priority is
				// reset; on another row only the priority is reset, which needs the cache service.
				// Rows are redrawn only when something changed.
				case GROUP_RESET_TRACK:
					if (audioService != null && playlist != null) {

						boolean changed;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setPriority(playlist.getUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case GROUP_DELETE_STREAM:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.uri);
								// As in the cache entry, the intent path runs only without a bound
								// cache service.
								break;
							}

							Intent deleteStream = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							deleteStream.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", item2.uri);
							startService(deleteStream);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {

			int id = v.getId();
			if (id == R.id.play) {

				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {

				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {

				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {

				// Shuffle toggles between its two modes, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Cycle through the repeat modes.
				switch (getRepeatMode()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleResId());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The manager takes the list through setManagerPlaylist, so it must be set before the SAVE
	 * request starts the service.
	 */
	private void savePlaylist() {
		Intent mgrIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.action.SAVE", null, this,
			getPlaylistManagerClass());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio" + getAudioId() + "_playlist.json");
		setManagerPlaylist(playlist);
		startService(mgrIntent);
	}

	/**
	 * Seeds the manager with a builder list that carries the key and saved modes but no resource
	 * data, then sends the four resource ids and asks for a save after expanding. The spinner
	 * stays until an EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {
		Intent mgrIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.action.EXPAND", null,
			getApplicationContext(), getPlaylistManagerClass());
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio" + getAudioId() + "/playlist_750575_672437_" + getAudioId();
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = this.getClass().getName();

		setManagerPlaylist(builder.build());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio" + getAudioId() + "_playlist.json");
		mgrIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(mgrIntent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row.
	 */
	private void refreshList() {
		if (recyclerView != null) {

			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					getRowLayoutResId()));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			/* Restore the saved list position. */
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// The deferred first-track play happens only if the service is stopped, or paused on a
			// different list. The flag is cleared either way.
			if (refreshPending && playlist != null && audioService != null) {
				boolean matchingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Read as isStopped() || (isPaused() && !matchingPlaylist).
				if (audioService.isStopped() || audioService.isPaused() && !matchingPlaylist) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE means the device has no phone
	 * radio.
	 */
	private boolean isPhoneAvailable() {
		boolean available;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			available = true;
		} else {
			int phoneType = tm.getPhoneType();
			available = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return available;
	}

	/**
	 * Reads the saved mode, default OFF; valueOf never returns null, so the fallbacks run only
	 * when the preferences object is null. Enum.valueOf throws for a stored name that is not a
	 * mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is, plus the playlist's playback
	 * state and current index; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int completelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisiblePos == RecyclerView.NO_POSITION) {
				completelyVisiblePos = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", completelyVisiblePos);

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
	 * Without a menu item yet, the request is remembered so onCreateOptionsMenu can expand the
	 * action once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Write-settings access is a runtime grant only on Android 6 and later; older versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * Asks first, and on OK opens the system screen for this package with request code 50, where
	 * onActivityResult resumes; Cancel or back clears the pending action.
	 */
	private void requestWriteSettingsPermission(final int code, int args) {
		pendingPermissionCode = code;
		pendingPermissionArg = args;
		DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionCode = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingPermissionArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), rationaleListener, cancelListener);
	}

	/**
	 * After the settings screen, access is checked again; when granted the chain moves on to
	 * storage permission with the stored code and position, otherwise the pending action is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
						ensureStoragePermission(pendingPermissionCode, pendingPermissionArg);
					}
				} else {
					pendingPermissionCode = -1;
					pendingPermissionArg = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingPermissionArg = -1;
	}

	/**
	 * Registered for the set and error broadcasts; neither changes this screen's state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {

				if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {

					String status = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");

					intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(status)) {
						// Preparing shows the new title and resets the time; Stopped clears the
						// bar and title; Playing restarts the poll; Paused starts the blink. Rows
						// are redrawn after every state change.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							// The no_track placeholder is kept; any other title is cleared.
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
						int progress = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlaying = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
					if (nowPlaying != null && nowPlaying.length() != 0) {
						// Text arriving while stopped is blanked unless the title is the no_track
						// placeholder; empty text becomes the placeholder.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
				} else if (!"com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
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
	 * LOADED and EXPANDED adopt the manager's list with the saved modes, sync it to the service
	 * and redraw; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before the list is replaced: true when the service exists and has no
				// list or one matching the old local list, so it is handed the new one below.
				boolean activePlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					activePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = getManagerPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// A freshly loaded list is saved straight back through the manager.
					savePlaylist();

					if (activePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if (audioService != null && isPlayingPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if (("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {

				expandPlaylist();

			} else if (("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean activePlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					activePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = getManagerPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					if (activePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Expansion is over, so the spinner is hidden even when no list came back.
				hideRefreshAction();

			} else if (!("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)
				&& ("com.mimelor.soundbird.finchsoundbird.Audio" + getAudioId() + ".PlaylistManager.broadcast.ERROR").equals(action)) {
				String statusKey = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusKey);
					switch (playlistStatus) {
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

	/*
	 * Hands the new playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.sync();
				if (!svcPlaylist.isIdentical(playlist)) {
					if (!svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int pickPos = svcPlaylist.getCurrentIndex();
					// Example: the service list's index 3 holds the current item, so the new list
					// is set to 3; with index -1 and the current uri at 5 in the new list, it is
					// set to 5.
					if (pickPos == -1 || !AudioItem.areSame(svcPlaylist.getItem(pickPos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							pickPos = newPlaylist.indexOf(currentItem);
							if (pickPos == -1) {
								pickPos = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							pickPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pickPos)) {
						newPlaylist.setCurrentIndex(pickPos);
					}
				}
				// The new list takes the service's playback state so rows show play and pause
				// correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time view has been looked up; otherwise it leaves the view visible.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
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
		setCurrentTimeText("0:00");
	}

	/**
	 * SEQUENTIAL and unknown modes use the shuffle icon with the inactive tint; SHUFFLE keeps the
	 * current icon and switches to the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Keep regular icon when shuffle is on
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, the others the plain repeat icon; OFF and unknown modes
	 * are tinted inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {

			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffles the local list, then the service's list only when its order differs; when the
	 * service holds the same object, as onServiceConnected arranges for matching lists, it is not
	 * shuffled twice. The mode is saved under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {

			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local list there is nothing to compare, so the service list is shuffled.
				if (playlist == null ? true : !svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and local list, updates the indicator and saves it under
	 * "REPEAT_MODE"; a non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The check behind most UI updates: true only when the service exists and holds a list that
	 * isSameAs this screen's.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The row must resolve through the adapter and the service must be bound before anything
	 * plays. The play request also binds if needed, and dropping trackTitleView makes the next
	 * updateSeekBar refill the title from the service.
	 */
	private void playTrackAt(int pos) {

		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playingItem = adapter != null ? adapter.getItem(pos) : null;
		if (playingItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent useIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			useIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", pos);
			startService(useIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(useIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The fetch state is cleared at once; the dialog swap runs later through the handler. For a
	 * stream with a song title, the title becomes the item title, a blank line, then the stream
	 * title, and five statistics lines fill the stream section.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		infoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_GET_TRACK_INFO);

					String crlf = System.getProperty("line.separator");

					if (result != null && result != TrackResult.empty()) {
						String streamTitle = result.getSongTitle();
						if (streamTitle.length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + streamTitle;
						} else {
							trackInfoTitle = item.title;
						}

						trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
							+ crlf
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ crlf
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ crlf
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ crlf
							+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so only title, statistics and
					// description can appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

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
	 * Requires mounted external storage, a playlist and a valid position; live streams are
	 * refused, as are ringtones on a device without a phone radio. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist != null) {

				AudioItem itemToSave;

				if (playlist.isValidIndex(position)) {
					itemToSave = playlist.getItem(position);
				} else {
					itemToSave = null;
				}

				if (itemToSave != null) {
					if (itemToSave.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					} else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {

						Intent saveIntent = new Intent(this, SetRingtoneService.class);
						saveIntent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", itemToSave);
						saveIntent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						saveIntent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", type);
						startService(saveIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are named; setAsSound passes nothing else, and any
	 * other value throws.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * True for any non-null uri different from lastBadHtml; while lastBadHtml is null, every
	 * non-null uri counts as new.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && (!html.equals(lastBadHtml));
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the saved state still carries
	 * the title.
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
	 * Looks the seek bar up again on every call; it is enabled only when the service plays this
	 * list. With a track loaded it takes the duration as maximum, shows position and total, and
	 * starts the one-second poll if playing; a -1 position or duration shows "0:00".
	 */
	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {

					seekBar.setMax(audioService.getDuration());

					// A cached title view means the title is already set; a missing one, after
					// onStop or playTrackAt, is filled from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag either way.
						if (user && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and the player's
	 * state; it returns Boolean true when any entry changed, so onPostExecute redraws rows.
	 */
	final class CacheRefreshTask extends AsyncTask {

		Audio267944 host;

		@Override
		protected Object doInBackground(Object[] params) {

			boolean changed;
			// One list and one service are used for the whole pass, even if the fields are
			// replaced or cleared meanwhile.
			Playlist playlist = host.playlist;
			AudioService audioService = host.audioService;

			if (playlist != null && host.audioCacheService != null) {

				// A completed entry keeps its completed flag only when CachePrefs.isEnabled() is
				// true and its file exists.
				boolean expired = CachePrefs.isEnabled();
				boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// On another list, comparison runs against AudioItem.empty() instead of the
					// service's current item.
					AudioItem currentItem = isActivePlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							boolean selectedTrack = item.matches(currentItem);

							if (host.audioCacheService.contains(url)) {
								CacheItem cached = host.audioCacheService.getItem(url);

								// Completed items whose file is gone are no longer completed.
								if (cached.completed && !(expired && host.isFileStored(url))) {
									host.audioCacheService.setCompleted(url, false);
									changed = true;
								}

								// Set items stuck in PLAYING, STREAMING to STOPPED.
								CacheItem.CacheState status = cached.state;
								// With auto-download on, QUEUED downloadable non-live items are
								// enqueued again; PLAYING or STREAMING entries that are not the
								// selected track of the active list become STOPPED.
								if (downloadQueued && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.audioCacheService.enqueueDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING) && (!isActivePlaylist || !selectedTrack)) {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The selected track of the active list takes STREAMING, PLAYING or
							// PAUSED from the service; a stopped service leaves its entry as it
							// is.
							if (isActivePlaylist && selectedTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										host.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										host.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									host.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the completed flags are checked.
					int size = playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (host.audioCacheService.contains(url) && host.audioCacheService.getItem(url).completed
								&& !(expired && host.isFileStored(url))) {
								host.audioCacheService.setCompleted(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService service = host.audioCacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
