/*
 * Shows one playlist of audio tracks in a RecyclerView, controls playback through a bound
 * AudioService and manages cached downloads through a bound AudioCacheService. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the playlist, unbinds the
 * services and unregisters the receivers, so service callbacks and broadcasts reach this activity
 * only between those two calls. The playlist is built directly from resource arrays, or, when it
 * is expandable, loaded or expanded by Audio267947_PlaylistManager, whose broadcasts swap in the
 * new list and hand it to the service. Shuffle and repeat modes live in one SharedPreferences file
 * and are copied into both the activity's playlist and the service's. Per-track context menus set
 * ringtones through a write-settings and then storage permission chain, and open a track-info
 * dialog that background metadata tasks fill.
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

public class Audio267947 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Context-menu group ids that onContextItemSelected switches on, with the menu item id
	 * carrying the track index; the five single-purpose entries (ringtone, notification, alarm,
	 * share, track info) are added by onCreateTrackContextMenu in this class.
	 */
	private static final int CM_RINGTONE = 1;
	private static final int CM_NOTIFICATION = 2;
	private static final int CM_ALARM = 3;
	private static final int CM_SHARE = 4;
	private static final int CM_TRACKINFO = 6;
	private static final int CM_PLAY_NOW = 14;
	private static final int CM_QUEUE = 15;
	private static final int CM_PAUSE = 16;
	private static final int CM_STOP = 17;
	private static final int CM_RESTART = 18;
	private static final int CM_DOWNLOAD_PRIORITY = 11;
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL = 13;
	private static final int CM_DELETE = 19;

	/**
	 * Ids for the managed dialogs: showDialog asks onCreateDialog to build each one once, and
	 * onPrepareDialog fills or restarts it every time it is shown.
	 */
	public static final int DLG_TRACK_INFO = 2;
	public static final int DLG_GETTING_TRACK_INFO = 3;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabledFlag = true;

	/**
	 * Resource id of the app name, resolved once in onCreate and used by the share paths when no
	 * track text can be built.
	 */
	int fallbackTextIndex = -1;
	/**
	 * Ringtone request in flight while the user moves through the write-settings and storage
	 * permission steps; -1 in both means no request is pending, and each result, refusal or cancel
	 * resets them.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text passed to setTrackTitle; it survives recreation through instance state and is
	 * compared with the no_track string when playback stops.
	 */
	private String statusText;
	private int toolbarColor;
	private Toast toast = null;
	/**
	 * Starting colours, replaced by setToolbarColors from the theme or the toolbar swatch;
	 * tintColor is the dimmer colour used for inactive shuffle and repeat indicators.
	 */
	private int toolbarIconColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; bindRequested is set as soon as bindService
	 * is called, so onStart never binds twice and onStop unbinds even when the connection has not
	 * arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches, all on here; each gates both adding its menu entry and acting on its
	 * selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Flipped on every blinker tick to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; the
	 * track-info paths post their results here.
	 */
	private final Handler handler = new Handler();

	/* Display rotation, or -1 if uninitialized */
	private int rotation = -1;

	/**
	 * Reconciliation pass started when the cache service connects and cancelled in onStop.
	 */
	private Audio267947.CacheRefreshTask cacheTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Inflated once when DLG_TRACK_INFO is first built; onPrepareDialog writes the stored
	 * trackInfo strings into it.
	 */
	private View trackInfoView;
	/**
	 * Track-info text and scroll offset, kept in fields so onSaveInstanceState can carry them
	 * across recreation and onPrepareDialog can redraw the dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose metadata is being fetched; it is non-null between choosing Track info and
	 * showTrackInfo clearing it, and is saved as a Parcelable.
	 */
	AudioItem gettingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewHtml; a live stream whose uri equals it skips the metadata fetch and
	 * shows empty info. Declared volatile so a value written on any thread is seen by the UI
	 * thread.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it, and
	 * onCreate uses it to pick the load age.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when startRefreshAnimation runs before the refresh menu item exists, so
	 * onCreateOptionsMenu can start the animation once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or refreshList starts track 0; onCreate resets it to
	 * false.
	 */
	private boolean refreshPending;
	/**
	 * Null until the options menu is created, and whenever the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheHolder cacheLoadHandle;
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;

	/**
	 * Receives the playback service once binding completes and brings this screen into line with
	 * it: seek bar, blinker, playlist ownership and mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder holds a reference to the service instance, so methods are called on it
			// directly rather than through intents.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A paused service starts the blinker, as the Paused case in AudioServiceReceiver does.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list is replaced only when isSameAs reports the same tracks;
				// a different list the service holds is left alone and this screen just shows its
				// own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's playlist if it holds the same tracks.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;

						// Resetting startIndex and turning off auto-play keeps a rebind from
						// starting playback on its own.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist yet: hand it ours without
					// auto-starting.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Starts the first track only after the service has a playlist, which is why this
				// waits for the connection.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Both indicators read the saved modes, so they match the preferences even when the
			// service list was not adopted.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	/**
	 * Binds the cache service, points it at this activity's cache file and starts a
	 * CacheRefreshTask that aligns cache entries with files and playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The cache file is selected before the refresh task starts, so the task's lookups run
			// against it.
			cacheService.switchCache("Audio267947_cache.dat");
			cacheTask = new CacheRefreshTask();
			// The task reads the playlist and services through this reference, so it must be set
			// before execute.
			cacheTask.activity = Audio267947.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheLoadHandle = null;
		}
	};

	/**
	 * Each tick toggles the current-time view: with blinkVisible false the first tick hides it,
	 * the next shows it, and so on; ticks without a view change nothing.
	 */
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
	 * Polls the service once a second while it plays, moving the seek bar and time text; the chain
	 * ends when playback stops, the service is gone or onStop has nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int i = audioService.getPosition();

					// A position of -1 means the service has none yet, so the label shows 0:00
					// instead of a formatted time.
					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormat.format(i));
					} else {
						seekBar.setProgress(i);
						setCurrentTimeText("0:00");
					}

					// Reposting only while playing keeps a paused or stopped track from polling
					// forever.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for a track: title, then artist, album and year joined by ", "
	 * inside parentheses, then the uri for web links, all wrapped in the listening_to string.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A track
	 * with no title uses its uri, and a null track wraps an empty string.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String text = "";

		if (track != null) {
			text = track.title;

			if (text != null && text.length() > 0) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				// Each part is added only when non-empty, so missing fields leave no stray commas
				// or empty parentheses.
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";

					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}

					text += ")";
				}

				// Web links get their address appended after a space, since the title alone does
				// not lead to the page.
				if (track.isWebLink()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					text = track.uri;
				} else {
					text = "";
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Called by the adapter when a row is tapped; a negative index, such as a row with no
	 * position, is ignored.
	 */
	@Override
	public final void onItemClick(int i) {
		if (i >= 0) {
			playTrackAt(i);

			String eventName = getEventName();
			String subEventName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the long-press menu for row i, using group ids from the CM_ constants and i as every
	 * item id so onContextItemSelected can find the track again; rows outside the playlist get no
	 * entries.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);

			// Track info is offered only when the row has an item; otherwise the header falls back
			// to the generic menu title.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CM_TRACKINFO, i, MENU_GROUP_0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone is offered only on devices with a phone radio, matching the check in
			// setRingtoneFromItem.
			if (ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(CM_RINGTONE, i, MENU_GROUP_0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CM_NOTIFICATION, i, MENU_GROUP_0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(CM_ALARM, i, MENU_GROUP_0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(CM_SHARE, i, MENU_GROUP_0,
						R.string.audio_context_menu_share);
			}

			// The final flag tells TrackMenuEntries whether this row is the track the service
			// currently holds from this same playlist, so it can offer entries for the active
			// track.
			TrackMenuEntries.add(menu, i, item, cacheService, audioService,
					isPlayingCurrentPlaylist() && playlist.isCurrentIndex(i) && audioService.hasTrack());
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio267947_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Class names of the parent activities, read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] classNameArray = getResources().getStringArray(
				R.array.activity_000_classes);

		return classNameArray;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen: when the grant is now present the
	 * saved ringtone request continues to the storage permission step, otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultData) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS_CODE:
				if (canWriteSettings()) {
					// Both pending values must be set; a return without a stored request does
					// nothing.
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes taps on the control strip; play, pause and stop need a bound service, while previous
	 * and next fall back to moving the local playlist cursor when the service is playing another
	 * list.
	 */
	@Override
	public void onClick(View view) {
		String eventName;
		String subEventName;

		if (view == null) {
			// Nothing to do
		}
		// Play button
		else if (view.getId() == R.id.play) {
			// Play hands this playlist to the service and starts it at the playlist's current
			// index, or 0 when there is no playlist, with player type 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventName = getEventName();
				subEventName = getActivityTitleForAnalytics();
			}
		}
		// Pause button
		else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		}
		// Stop button
		else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		}
		// Previous button
		else if (view.getId() == R.id.prev) {
			// When the service plays this list the service moves the track; otherwise only the
			// highlighted row moves and the list is redrawn.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		// Next button
		else if (view.getId() == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		// Shuffle indicator
		else if (view.getId() == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
			// to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		// Repeat indicator
		else if (view.getId() == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
			// toast for the new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the track index. An
	 * item id of -1 skips dispatch. Every recognised group returns true even when its feature flag
	 * is off, so those ids never reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int i = item.getItemId();

		if (i != -1) {
			switch (item.getGroupId()) {
				case CM_RINGTONE:
					if (ringtoneMenuEnabled) {
						// Writing system ringtone settings needs the write-settings grant first;
						// without it the request is stored and resumed in onActivityResult after
						// the settings screen returns.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_RINGTONE_CODE, i);
						} else {
							requestWriteSettingsPermission(REQUEST_RINGTONE_CODE, i);
						}
					}
					handled = true;
					break;
				case CM_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(
									REQUEST_NOTIFICATION_CODE, i);
						} else {
							requestWriteSettingsPermission(
									REQUEST_NOTIFICATION_CODE, i);
						}
					}
					handled = true;
					break;
				case CM_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_ALARM_CODE, i);
						} else {
							requestWriteSettingsPermission(REQUEST_ALARM_CODE, i);
						}
					}
					handled = true;
					break;
				case CM_SHARE:
					if (shareMenuEnabled) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem track = playlist.getItem(i);

							if (track != null) {
								String text = buildNowPlayingText(track);

								// Falls back to "listening to" plus the app name when no track
								// text was built.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppInfo.getAppName(this, fallbackTextIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				case CM_TRACKINFO:
					if (playlist != null) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							boolean isStream = track.type.isLiveStream();

							// Stored before showDialog because onPrepareDialog reads this field to
							// start the metadata fetch for the chosen track.
							gettingTrackInfoItem = track;
							showDialog(DLG_GETTING_TRACK_INFO);
						}
					}
					handled = true;
					break;
				case CM_DOWNLOAD_PRIORITY:
					if (playlist != null) {
						AudioItem track = playlist.getItem(i);

						// Only downloadable, non-live tracks can be cached. A bound service is
						// called directly; otherwise a DOWNLOAD intent starts the service, with
						// AUTOPLAY true matching the last argument of the direct call.
						if (track != null && track.isDownloadable()
								&& !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(track.uri, false,
										true);
							} else {
								Intent intent = new Intent(
										"com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mimelor.soundbird.finchsoundbird.extra.FROM_URI",
										track.uri);
								intent.putExtra(
										"com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
								startService(intent);
							}

							String eventName = getEventName();
							String subEventName = getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case CM_DOWNLOAD:
					if (playlist != null) {
						AudioItem track = playlist.getItem(i);

						// Same as the priority download, except that the last argument and
						// AUTOPLAY are false.
						if (track != null && track.isDownloadable()
								&& !track.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(track.uri, false,
										false);
							} else {
								Intent intent = new Intent(
										"com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mimelor.soundbird.finchsoundbird.extra.FROM_URI",
										track.uri);
								intent.putExtra(
										"com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CM_CANCEL:
					// Cancelling needs the bound cache service; there is no intent fallback, so
					// nothing happens before it connects.
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
					handled = true;
					break;
				// Starts playback of row i at once through playTrackAt.
				case CM_PLAY_NOW:
					playTrackAt(i);
					String eventName = getEventName();
					String subEventName = getActivityTitleForAnalytics();
					handled = true;
					break;
				case CM_QUEUE:
					// Runs the same playTrackAt call as Play now.
					playTrackAt(i);
					String eventName1 = getEventName();
					String subEventName1 = getActivityTitleForAnalytics();
					handled = true;
					break;
				case CM_PAUSE:
					// Acts only when the service is playing this activity's playlist and row i is
					// the current one. The pause intent carries no index, so it applies to the service's
					// current track rather than specifically to row i.
					if (audioService != null) {
						if (playlist != null
								&& playlist.isSameAs(audioService
										.getPlaylist())) {
							if (playlist.isCurrentIndex(i)) {
								// The same reset as in onServiceConnected, so pausing does not
								// leave auto-play on.
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(
										audioService.getPauseAction(), null, this,
										audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				case CM_STOP:
					// Stop uses the same test as pause: the service holds this playlist and row i
					// is its current item.
					if (audioService != null) {
						if (playlist != null
								&& playlist.isSameAs(audioService
										.getPlaylist())) {
							if (playlist.isCurrentIndex(i)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								startService(new Intent(
										audioService.getStopAction(), null, this,
										audioService.getClass()));
							}
						}
					}
					handled = true;
					break;
				case CM_DELETE:
					if (playlist != null) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							// A bound service deletes the cached file directly; otherwise a DELETE
							// intent with the track uri starts the service to do it.
							if (cacheService != null) {
								cacheService.deleteCachedFile(track.uri);
							} else {
								Intent intent = new Intent(
										"com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mimelor.soundbird.finchsoundbird.extra.FROM_URI",
										track.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case CM_RESTART:
					// For the service's current track of this playlist, seeks back to 0 and resets
					// the cache priority; for any other row only the priority is reset, and only
					// when the cache service is bound. The list redraws only when one of these
					// happened.
					if (audioService != null && playlist != null) {
						boolean changed = false;

						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(i)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setPriority(
										playlist.getUri(i), 0);
							}

							changed = true;
						} else {
							if (cacheService != null) {
								cacheService.setPriority(playlist.getUri(i),
										0);
								changed = true;
							}
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
			}
		}

		// Unrecognised groups, and item id -1, fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Inflates the control strip, wires its buttons, restores saved track-info and menu state,
	 * then either builds the playlist from resource arrays or leaves loading to
	 * Audio267947_PlaylistManager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio267947_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// a new one.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The lookup is skipped when a button was already found, so a later call keeps the same
		// view.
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

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		boolean haveTrackInfo = false;
		// findViewById here is not null-checked, so the audio_main layout must contain the
		// recycler view.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTextIndex == -1) {
			fallbackTextIndex = AppInfo.getAppNameResId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending or visible track-info dialog switches the load below to a maximum age of
			// 0.
			haveTrackInfo = showingTrackInfo || (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// Cleared on every creation, so a refresh request does not carry over from an earlier
		// instance.
		refreshPending = false;

		// When the manager is not already loading, an expandable playlist is loaded from its saved
		// file, with a one-day maximum age (24*60*60*1000 = 86,400,000 ms) or 0 while track info
		// is involved; a fixed playlist is built here from the four resource arrays.
		if (!Audio267947_PlaylistManager.isLoading(this)) {
			// The assignment inside the condition stores the expandability result in
			// playlistExpandable as well as testing it.
			if (playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio267947_track_types,
					R.array.Audio267947_track_files)) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !haveTrackInfo ? 24 * 60
						* 60 * 1000 : 0);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio267947/playlist_750575_672437_267947";
				Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
						R.array.Audio267947_track_files,
						R.array.Audio267947_track_titles,
						R.array.Audio267947_track_descriptions,
						R.array.Audio267947_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClass = getClass().getName();
				// The fixed playlist is ready at once, so the list is drawn now instead of waiting
				// for a manager broadcast.
				playlist = trackExpander.build();

				refreshList();
			}
		} else {
			// While the manager is busy, the flags are computed only on a fresh start; a recreated
			// activity keeps the values restored above, and the loaded list arrives by broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist
						.isExpandable(this, R.array.Audio267947_track_types,
								R.array.Audio267947_track_files);
			}

			if (Audio267947_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks setToolbarColors to take the icon colour from the toolbar theme.
		setToolbarColors(-1);
	}

	/**
	 * Sets the icon colour to i, or to the toolbar theme's primary text colour when i is -1, and
	 * derives tintColor as the theme's secondary text colour. It then applies the full colour to
	 * play, pause, previous, next and the time and title texts, and the dimmer tint to the shuffle
	 * and repeat indicators.
	 */
	private void setToolbarColors(int i) {
		if (i == -1) {
			int j = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (j != 0) {
				toolbarIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
						j));
			}
		} else {
			toolbarIconColor = i;
		}

		tintColor = toolbarIconColor;

		int i1 = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (i1 != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, i1),
					toolbarIconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView) findViewById(R.id.track_title);

		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		tv = (TextView) findViewById(R.id.time_current);

		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null) {
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView) findViewById(R.id.time_total);

		if (tv != null) {
			tv.setTextColor(toolbarIconColor);
		}
	}

	/**
	 * Builds each managed dialog once: an AlertDialog holding the inflated info layout for
	 * DLG_TRACK_INFO, and an indeterminate ProgressDialog for DLG_GETTING_TRACK_INFO. Their
	 * contents come from onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DLG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								// Both closing paths clear the flag so the dialog is not reopened
								// after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DLG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);

				final ProgressDialog pd = (ProgressDialog) dialog;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling cancels the running fetch, forgets the item and removes the
						// dialog, so the next request builds a fresh one; if no task is recorded
						// nothing is done.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DLG_GETTING_TRACK_INFO);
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

	/**
	 * Inflates the options menu, promoting share to an always-visible action or removing it, and
	 * keeps the refresh item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);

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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays an animation requested before this menu existed.
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any metadata fetch still running and drops the service reference; unbinding has
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Handles options menu items; stop, share and refresh always count as handled, while the
	 * shuffle items leave handled false and are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.share:
				String text = "";

				// Share prefers the service's now-playing text when it holds a track, ignoring the
				// no_track placeholder, and appends the uri of a web link; without a service track
				// it builds the text from this playlist's current item.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isWebLink()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					text = buildNowPlayingText(track);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTextIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			case R.id.refresh:
				// Save the list position, then expand the playlist
				savePosition();
				expandPlaylist();
				String eventName = getEventName();
				String subEventName = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// Repeat items are handled only when a playlist exists; otherwise they fall through to
			// the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback cursor whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePosition();
		retainingInstance = false;
	}

	/**
	 * Fills DLG_TRACK_INFO from the stored strings, or starts the metadata fetch for
	 * DLG_GETTING_TRACK_INFO. Runs on every showDialog, so each request starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View view;
		TextView textView;

		if (id == DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title string instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
						.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section hides its heading, divider line and text together when its
				// string is null or empty, so no empty headings appear.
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

				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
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
				textView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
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

				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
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

				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out; scrolling
							// before layout would be lost.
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
		} else if (id == DLG_GETTING_TRACK_INFO) {
			final AudioItem track = gettingTrackInfoItem;
			if (track != null) {
				// Live streams are queried with MetadataFetchTask unless their uri equals
				// lastBadHtml, in which case empty info is shown without a request.
				if (track.type.isLiveStream()) {
					if (isNewHtml(track.uri)) {
						final Audio267947MetadataCallback trackInfoCallback = new Audio267947MetadataCallback(Audio267947.this, track);

						gettingTrackInfoItem = track;
						MetadataFetchTask task = new MetadataFetchTask(
								trackInfoCallback);
						trackInfoTask = task;
						task.execute(track.uri);
					} else {
						showTrackInfo(track, TrackResult.empty());
					}
				} else {
					gettingTrackInfoItem = track;

					final TrackInfoLoadedListener trackInfoCallback2 = new TrackInfoLoadedListener(Audio267947.this, track);

					// Asset tracks are opened with the playlist folder as prefix: folder "audio"
					// and uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses the uri
					// alone.
					if (track.isAsset()) {
						AssetInfoTask amt = new AssetInfoTask(trackInfoCallback2);
						trackInfoTask = amt;
						try {
							String toUri = track.uri;
							String folder = playlist != null ? playlist.folder : null;
							String assetUri;

							if (folder == null || "".equals(folder)) {
								assetUri = toUri;
							} else {
								assetUri = folder + "/" + toUri;
							}

							AssetFileDescriptor afd = getAssets().openFd(assetUri);
							amt.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio267947ShowTrackInfoRunnable(Audio267947.this, track));
							}
						}
					} else {
						// Any other track is read remotely by its uri.
						RemoteMetadataTask mmr = new RemoteMetadataTask(trackInfoCallback2);

						trackInfoTask = mmr;
						mmr.execute(track.uri);
					}
				}
			} else if (handler != null) {
				handler.post(new Audio267947TrackInfoErrorRunnable(Audio267947.this));
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the saved modes before the menu is
	 * shown; an unexpected repeat mode ticks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		MenuItem option;

		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				option = submenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu submenu = modeItem.getSubMenu();
			if (submenu != null) {
				int i;
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						i = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						i = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						i = R.id.repeat_mode_single;
						break;
					default:
						i = R.id.repeat_mode_off;
						break;
				}

				option = submenu.findItem(i);
				if (option != null) {
					option.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Finishes a storage permission request: if granted, sets the track saved in pendingTrackIndex
	 * as the sound type matching the request code. The pending request is cleared afterwards in
	 * every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_NOTIFICATION_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_ALARM_CODE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist the ad is refreshed and the manager's last status
	 * decides the action: EXPANDED expands again, SAVED reloads the saved file with a one-day
	 * maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio267947_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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

	/**
	 * Marks that the instance is being kept for a configuration change; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the fetch item, track-info strings and menu flags read back in onCreate; the dialog's
	 * scroll offset is taken from the live view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the receivers for this visible period; the matching
	 * teardown is in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes bindService's return value, so a failed bind is retried on the next
			// onStart.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so registrations never stack.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once from a service that may still be bound.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved before unbinding, unless the manager is already saving it.
		if (playlistExpandable && !Audio267947_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// The cache task is cancelled before its service is unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind was only requested too, because unbindService must undo every
		// bindService call.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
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

		// Nulling the cached views makes the next access look them up again; a null seekBar also
		// ends the progress poller's reposting.
		trackTitleView = null;
		seekBar = null;
		// The blinker is stopped with the time left visible, so the view is not frozen
		// half-hidden.
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		stopRefreshAnimation();
	}

	/**
	 * Paints the control strip with the toolbar's swatch colour, unless it is -1, and recolours
	 * the icons with the contrasting text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor,
			int contrastingTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);

			if (llControls != null) {
				llControls.setBackgroundColor(toolbarColor);
			}
		}

		setToolbarColors(contrastingTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * Applies the mode to both this activity's playlist and the service's, then persists it under
	 * PLAYLIST_MODE. The service's list is shuffled separately only when hasSameOrder says it is
	 * not ours, so a shared queue is not shuffled twice. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// The mode goes into the same preferences file that getShuffleMode reads, so every screen
		// using it shares the setting.
		SharedPreferences prefs = getSharedPreferences(
				"com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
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
	 * SHUFFLE keeps the current drawable and paints it in the full icon colour; SEQUENTIAL and any
	 * other mode reset the drawable and use the dim tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Returns the saved shuffle mode, SEQUENTIAL when none is saved; the playlist, the service and
	 * finally SEQUENTIAL are consulted only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Applies the repeat mode to the service and this playlist, updates the indicator, persists it
	 * under REPEAT_MODE and shows the message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(
				"com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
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
	 * OFF uses the plain repeat icon in the dim tint, ALL_TRACKS the plain icon in the full
	 * colour, and ONE_TRACK the repeat-one icon in the full colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(toolbarIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(toolbarIconColor,
							PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Returns the saved repeat mode, OFF when none is saved, with the same fallback chain as
	 * getShuffleMode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Keeps exactly one of play and pause visible: pause shows only when playing is true and the
	 * service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean shouldPlay = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldPlay) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldPlay) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the seek bar again on each call and enables it only when the service plays this
	 * playlist. It then sets the maximum to the duration, shows the position and total time,
	 * starts the once-a-second poller while playing, and installs a listener that seeks on user
	 * drags.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled only when the title view is not cached; playTrackAt
					// clears the cache so a newly started track gets its text here.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int i = audioService.getPosition();

					if (i != -1) {
						seekBar.setProgress(i);
						setCurrentTimeText(TimeFormat.format(i));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					i = audioService.getDuration();
					if (i != -1) {
						setTotalTimeText(TimeFormat.format(i));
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
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, so the poller's setProgress calls do not
						// feed back into the service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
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
	 * Looks the view up on first use and keeps it; a missing view drops the text.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text still reaches saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String name;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}

	/**
	 * Sends track index to SetRingtoneService as the given sound type. External storage must be
	 * mounted, the index must hold an item, live streams are refused, and a ringtone is refused on
	 * a device without a phone radio; each refusal shows a toast instead.
	 */
	private void setRingtoneFromItem(int index, int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings page for this
	 * package; a positive answer returns through onActivityResult with
	 * REQUEST_WRITE_SETTINGS_CODE, and any other answer drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
								startActivityForResult(intent,
										REQUEST_WRITE_SETTINGS_CODE);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Stores the request and checks the storage permission: if it is already granted the sound is
	 * set at once and the request cleared; otherwise the system prompt runs, after a rationale
	 * dialog when the system asks for one, and onRequestPermissionsResult finishes it.
	 */
	private void requestStoragePermission(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted; explain first if the system asks for it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingRequestCode is read here instead of requestCode,
										// so the request code goes through the rationale dialog
										// unchanged unless it was reset first.
										ActivityCompat
												.requestPermissions(
														Audio267947.this,
														new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case REQUEST_RINGTONE_CODE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_NOTIFICATION_CODE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_ALARM_CODE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one on screen instead
	 * of queueing behind it; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Points the service at a newly loaded playlist, carrying over the
	// service's current track and playback state where the tracks match.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				// If the service list is not identical to the current playlist and does not have
				// the same tracks as the new one, the method returns before touching the service.
				// Otherwise the service's current item is located in the new list, by item first
				// and then by uri, and becomes its cursor.
				Playlist.sync();

				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int serviceIndex = servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only when the item at that index matches
					// the service's current item; otherwise the item is searched for.
					if (serviceIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(serviceIndex),
									audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();

						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);

							if (serviceIndex == -1) {
								serviceIndex = newPlaylist
										.indexOf(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}

					// An index not found (-1) leaves the new list's cursor as it was.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}

				// The new list takes over the service's playback state so rows show the right
				// status.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles each playlist row's cache entry with the files on disk and
	 * with what the service is playing, returning true when it changed anything so onPostExecute
	 * redraws the list.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		Audio267947 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// One list and one service are used for the whole pass, even if the fields are
			// replaced or cleared meanwhile.
			Playlist playlist = activity.playlist;
			AudioService audioService = activity.audioService;

			if (playlist != null && activity.cacheService != null) {
				// The two cache preferences are read once, so the whole pass uses one setting
				// each.
				boolean cacheEnabled = CachePrefs.isEnabled();
				boolean prefetchEnabled = CachePrefs.isAutoDownloadEnabled();

				if (audioService != null) {
					boolean playingSameList = playlist.isSameAs(audioService.getPlaylist());
					// Another list is playing, so an empty item is used and no row of this list
					// matches the current track.
					AudioItem currentTrack = playingSameList ? audioService.getCurrentItem() : AudioItem.empty();
					int listSize = playlist.size();

					// Clear the completed flag of items whose file is missing
					// and bring each item's cache state in line with playback
					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String uri = track.uri;
							boolean isPlaying = track.matches(currentTrack);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								// A completed entry loses its completed flag when caching is off,
								// the uri is empty or the file is missing; for example, a deleted
								// file makes the entry incomplete again.
								if (cacheItem.completed
										&& !(cacheEnabled
												&& activity.cacheService != null
												&& uri != null && uri.length() > 0 && new File(
												activity.cacheService
														.getFilePath(uri))
												.exists())) {
									activity.cacheService.setCompleted(uri,
											false);
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;

								// With auto-download on, queued entries of downloadable, non-live
								// tracks are handed to the download queue.
								if (prefetchEnabled
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable()
											&& !track.type.isLiveStream()) {
										activity.cacheService.enqueueDownload(
												track.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									// Not playing in the cache sense unless it is
									// the current track
									if (!playingSameList || !isPlaying) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and nothing when stopped.
							if (playingSameList && isPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Clear the completed flag of items whose file is missing
					int listSize = playlist.size();

					for (int i = 0; i < listSize && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);

						if (track != null) {
							String uri = track.uri;

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);

								if (cacheItem.completed
										&& !(cacheEnabled
												&& activity.cacheService != null
												&& uri != null && uri.length() > 0 && new File(
												activity.cacheService
														.getFilePath(uri))
												.exists())) {
									activity.cacheService.setCompleted(uri,
											false);
									changed = true;
								}
							}
						}
					}
				}
			}

			// Boxes the flag for the AsyncTask result type.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass changed something and was not cancelled; the task
		 * runs without checking whether the activity is still showing.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled()) {
				boolean changed = result;

				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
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
	 * Updates the controls from the playback service's broadcasts; all of them are ignored unless
	 * the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingCurrentPlaylist()) {
				if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
					int playerType = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
					// The state arrives as an enum name; valueOf converts it to the matching
					// PlaybackState.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

					switch (playbackState) {
					// Preparing shows the new title and the pause button, stops the blinker and
					// resets the position to 0:00 before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinker != null) {
							blinker.start();
						}
						break;

					// Stopped resets the seek bar and time, shows play and blanks the title unless
					// it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}

					// Every state change redraws the list so row status icons follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");

					// An empty text becomes no_track; a text arriving while the service is stopped
					// is blanked unless the title already reads no_track.
					if (text != null && text.length() != 0) {
						if (audioService != null 
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									text = "";
								}
							}
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
					// Playback errors replace the title with the message; a missing message leaves
					// the title as it is.
					String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Applies Audio267947_PlaylistManager results: a loaded or expanded list replaces this
	 * playlist and is passed to the service, a list that could not be loaded starts an expansion,
	 * and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Load it into the audio service if there is no currently
				// loaded playlist, or if the service playlist matches
				boolean hasServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static holder rather than the intent.
				Playlist newList = Audio267947_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					// The saved modes are applied to the incoming list before it reaches the
					// service and the adapter.
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path saves here; EXPANDED relies on SAVE_AFTER_EXPANDING
					// sent by expandPlaylist.
					savePlaylist();

					// The service list is replaced again only when it was empty or matched the old
					// list, so an unrelated list the service is playing is not overwritten.
					if (hasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// A paused service restarts the blinker, as onServiceConnected does.
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Evaluated before playlist is replaced, so isSameAs() compares the service's list
				// with the old playlist.
				boolean hasServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio267947_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (hasServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The animation stops even when no new list arrived.
				stopRefreshAnimation();
			} else if (!"com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				String stateName = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");

				if (stateName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateName);

					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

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
	 * True only when the service is bound, a playlist exists and isSameAs reports the service
	 * holding the same tracks; most control paths branch on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Below Android M no special grant is needed, so this returns true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	static final int MENU_GROUP_0 = 0;
	/**
	 * Request codes shared by requestPermissions, onRequestPermissionsResult and the
	 * pending-request fields; 50 is used only for the write-settings screen.
	 */
	static final int REQUEST_RINGTONE_CODE = 1;
	static final int REQUEST_NOTIFICATION_CODE = 2;
	static final int REQUEST_ALARM_CODE = 3;
	static final int REQUEST_WRITE_SETTINGS_CODE = 50;

	/**
	 * A device counts as a phone unless its telephony manager reports PHONE_TYPE_NONE; a missing
	 * manager also counts as a phone.
	 */
	private boolean isCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);

		return (tm == null)
				|| (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the manager to load the saved playlist file, accepting a saved copy no older than
	 * maxAge milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.LOAD",
				null, this, Audio267947_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
				"Audio267947_playlist.json");
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.SAVE",
				null, this, Audio267947_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
				"Audio267947_playlist.json");
		// The list is placed in the manager's static holder before the service starts, so the SAVE
		// action finds it.
		Audio267947_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Seeds the manager with a list built by the expander carrying this playlist's key and modes,
	 * then asks it to expand the resource arrays and save the result. Completion arrives as
	 * PLAYLIST_EXPANDED, which stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mimelor.soundbird.finchsoundbird.Audio267947.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio267947_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);
		playlistExpander.key = "Audio267947/playlist_750575_672437_267947";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClass = getClass().getName();
		Audio267947_PlaylistManager
				.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra(
				"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio267947_track_files);
		intent.putExtra(
				"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio267947_track_titles);
		intent.putExtra(
				"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio267947_track_descriptions);
		intent.putExtra(
				"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio267947_track_types);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
				"Audio267947_playlist.json");
		intent.putExtra(
				"com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, together with the
	 * playlist's playback state and cursor in this activity's own preferences; refreshList scrolls
	 * back to that row.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", pos);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved row. It also starts track 0 when a refresh is pending and the service is stopped, or
	 * paused on another list.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio267947));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// If a refresh is pending, start the first track when the service
			// is idle, or paused on another playlist
			if (refreshPending && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService
						.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Moves the cursor to index, then, if the adapter has an item there and the service is bound,
	 * hands the playlist to the service and starts playback at that index with auto-play off.
	 * Without a service only the cursor moves.
	 */
	private void playTrackAt(int index) {
		// Set the playlist item
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
				startService(intent);

				// Clearing the cached title view lets updateSeekBar fill in the new track's title.
				trackTitleView = null;

				// Binding with the play intent covers the case where the connection has not
				// arrived yet; the connection then refreshes the controls.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * Called with the metadata result for item, possibly off the main thread, so dialog work is
	 * posted to handler. A null result or TrackResult.empty() shows only the item's title;
	 * otherwise the song title is appended after a blank line and the stream figures are listed
	 * one per line.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed rather than dismissed, so the next request
					// builds a new one.
					removeDialog(DLG_GETTING_TRACK_INFO);
					boolean isResourceItem = result == null;
					boolean noInfo = isResourceItem
							|| result == TrackResult.empty();
					String sep = System.getProperty("line.separator");

					if (noInfo) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// An empty song title leaves just the item title.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + sep + sep
									+ result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder shoutcast = new StringBuilder();

						// Any non-zero online value reads as online.
						shoutcast.append(result.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline));
						shoutcast.append(sep);
						shoutcast.append(getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners));
						shoutcast.append(sep);
						shoutcast.append(getString(R.string.metadata_peak_listeners,
								result.peakListeners));
						shoutcast.append(sep);
						shoutcast.append(getString(R.string.metadata_max_listeners,
								result.maxListeners));
						shoutcast.append(sep);
						shoutcast.append(getString(R.string.metadata_bitrate,
								result.bitrate));

						trackInfoShoutcast = shoutcast.toString();
					}

					// Artist, album and year are cleared, so those sections are hidden for every
					// track shown through this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}
}
