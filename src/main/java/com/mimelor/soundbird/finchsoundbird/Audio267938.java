/*
 * Shows one fixed list of audio tracks with player controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService keeps download records for the same tracks. The
 * list is built straight from resource arrays, or, when those arrays mark it as expandable, it is
 * loaded, expanded and saved by Audio267938_PlaylistManager; requests go out as intents and
 * results come back as broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers three receivers, and onStop saves, cancels the cache sync, unbinds and
 * unregisters, so each pair must stay balanced. Shuffle and repeat modes are kept in shared
 * preferences and copied onto both the activity's playlist and the service's copy. Long-press
 * items set a track as a system sound after a chain of permission checks, share it, show its
 * details or control its download.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity is its own click listener for the control buttons and both track listeners for
 * PlaylistAdapter; refreshAdapter builds the adapter with this activity passed three times, so row
 * taps reach onItemClick and long presses reach onCreateTrackContextMenu.
 */
public class Audio267938 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * Static, so one checker serves every instance; it is consulted only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private boolean blinkOn;
	/**
	 * Created each time the cache service connects, and cancelled and cleared in onStop so a
	 * finished or stale task is never reused.
	 */
	private Audio267938.CacheSyncTask cacheSyncTask;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity; showTrackInfo and the track-info error paths post their dialog work through it.
	 */
	private final Handler handler;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private Audio267938.AudioServiceReceiver audioServiceReceiver;
	/**
	 * True when the resource arrays say the list can be expanded; it picks loading over a direct
	 * build in onCreate, makes onStop save and onRestart reload, and survives recreation through
	 * the instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives; it is
	 * what decides whether onStop unbinds cacheConnection and whether onStart binds again.
	 */
	private boolean cacheServiceBound;
	/**
	 * Flashes the current-time text while playback is paused; started when a Paused state is seen
	 * and stopped on Preparing, Playing, Stopped and onStop.
	 */
	private BlinkTimer blinkTimer;
	private boolean retainingInstance;
	/**
	 * True from the moment bindService is called for the player until onStop; together with
	 * serviceBound it stops onStart from binding twice and lets onStop unbind even if the
	 * connection never arrived.
	 */
	private boolean serviceBinding;
	/**
	 * Remembers a request to show the refresh progress that came before the options menu existed;
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private int toolbarColor;
	/**
	 * These menu switches are all set true in the constructor; each one gates its context-menu
	 * entry or the share action, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * The activity's copy of the track list; it is replaced by playlists from the manager, or by
	 * the service's own instance when the service already holds the same list.
	 */
	private Playlist playlist;
	private CacheHolder cacheObserver;
	private Runnable progressUpdater;
	/**
	 * The item whose details are being looked up; onSaveInstanceState stores it under
	 * GettingTrackInfo so a recreated activity knows a lookup was pending.
	 */
	AudioItem trackInfoItem;
	private Toast toast;
	private Audio267938.SetRingtoneReceiver setRingtoneReceiver;
	private Audio267938.PlaylistManagerReceiver playlistManagerReceiver;
	private String statusText;
	private int activeColor;
	private int inactiveColor;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog's text, read from its ScrollView when state is saved
	 * and reapplied when the dialog is prepared.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * These strings hold the text shown by dialog 2; they are filled by showTrackInfo, saved in
	 * onSaveInstanceState and restored in onCreate so the dialog can be rebuilt after rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The lookup that is running, if any; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with an item's uri by isNewHtml; when they match, a live stream's lookup is skipped
	 * and an empty result is shown instead.
	 */
	volatile String lastBadHtml;

	private static boolean sFirstRun = true;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable lists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private int lastRotation;
	/**
	 * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track position waiting on a
	 * permission step; -1 in both means nothing is pending, and every cancel or finish path writes
	 * -1 back.
	 */
	private int pendingRequestCode;
	private int pendingItemIndex;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	private TextView currentTimeView;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private TextView trackTitleView;
	private TextView totalTimeView;
	private ImageButton playButton;
	/**
	 * -1 until onCreate fills it from AppInfo.getAppNameResId; it is handed to AppInfo.getAppName
	 * for the share fallback text.
	 */
	int themeIndex;
	/**
	 * Null while the menu has not been built or when the list has no refresh action;
	 * showRefreshAction and hideRefreshAction fall back to the startProgressWhenReady flag in that
	 * case.
	 */
	private MenuItem refreshMenuItem;
	private ServiceConnection cacheConnection;
	private ServiceConnection playerConnection;
	/**
	 * When true, the next player connection or adapter refresh starts track 0 and then clears it;
	 * onCreate sets it false.
	 */
	private boolean pendingRefresh;
	private boolean serviceBound;

	/**
	 * Only defaults and callbacks are set up here; no view exists until onCreate, so every
	 * callback finds its views lazily and checks them for null.
	 */
	public Audio267938() {
		super();
		themeIndex = -1;
		lastRotation = -1;
		handler = new Handler();
		// Each tick flips the time text: blinkOn starts false, so the first tick hides the text
		// and sets blinkOn, the second shows it again, and so on until the timer stops.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (currentTimeView != null) {
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		serviceBound = false;
		serviceBinding = false;
		pendingRequestCode = -1;
		pendingItemIndex = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Starting tint for controls, used until applyToolbarColors replaces both values from the
		// theme or the toolbar swatch.
		activeColor = 0xdfffffff;
		inactiveColor = 0xdfffffff;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		blinkOn = false;
		// Receives the AudioService from its ServiceBinder; the connection can arrive after
		// onStart has already drawn the controls, so it redraws the seek bar and indicators once
		// the service is known.
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				updateSeekBar();

				// A paused player found on connect restarts the blink, so returning to the screen
				// still shows that playback is paused.
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				// Three cases: the service holds a non-empty list that isSameAs ours, so the
				// activity adopts the service's instance and its current index; the service holds
				// nothing or an empty list, so ours is handed over; or it holds a different list,
				// which is left alone.
				if (playlist != null && audioService != null) {
					Playlist incomingPlaylist = audioService.getPlaylist();
					if (incomingPlaylist != null && incomingPlaylist.size() != 0) {
						if (playlist.isSameAs(incomingPlaylist)) {
							playlist = incomingPlaylist;
							// startIndex 0 and autoplay off are set each time a playlist is pushed
							// to the service, matching the PLAYER_TYPE extra 0 sent from onStart
							// and the play button.
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
							if (rvAdapter != null) {
								((PlaylistAdapter) rvAdapter).setPlaylist(incomingPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A refresh that was waiting for the service starts the first track now that a
					// player exists.
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
				// Indicators follow the stored preferences, not the service, so they look the same
				// before and after the service connects.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				serviceBound = false;
			}
		};
		// Binds the cache service and immediately starts a reconciliation of its records against
		// the current list.
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheServiceBound = true;
				// Selects this screen's record file before the sync task below starts, since the
				// task reads records through this same service.
				audioCacheService.switchCache("Audio267938_cache.dat");
				// The cache records are reconciled with the list once the cache service is there.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio267938.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Clearing the flag lets the next onStart bind again, because onStart only binds
				// while cacheServiceBound is false.
				cacheServiceBound = false;
				cacheObserver = null;
			}
		};
		// Polls the player once a second while it plays: each run updates the bar and time text,
		// then reposts itself through the seek bar only if isPlaying is still true, so pausing
		// ends the loop until updateSeekBar schedules it again.
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// A position of -1 means the player has none; the time text then shows
						// 0:00.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormat.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						// Keep polling while playback continues.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}


	/**
	 * Builds the text for listening_to from an item: the title followed by whichever of artist,
	 * album and year are non-empty, in parentheses and comma-separated. For example title Song,
	 * artist A, no album, year 1999 gives Song (A, 1999); only an album gives Song (Alb). An item
	 * with no title falls back to its uri, or to an empty string when that is empty too, and a
	 * null item also gives an empty string.
	 */
	private String formatNowPlaying(AudioItem audioitem) {
		String s;
		if (audioitem != null) {
			s = audioitem.title;
			if (s != null && s.length() > 0) {
				String artist = audioitem.artist;
				String album = audioitem.album;
				String year = audioitem.year;
				boolean flag;
				if (artist != null && artist.length() > 0) {
					flag = true;
				} else {
					flag = false;
				}
				boolean flag1;
				if (album != null && album.length() > 0) {
					flag1 = true;
				} else {
					flag1 = false;
				}
				boolean flag2;
				if (year != null && year.length() > 0) {
					flag2 = true;
				} else {
					flag2 = false;
				}
				if (flag || flag1 || flag2) {
					String s1 = s + " (";
					if (flag) {
						if (flag1) {
							s = s1 + artist + ", " + album;
						} else {
							s = s1 + artist;
						}
						if (flag2) {
							s += ", " + year;
						}
					} else if (flag1) {
						s = s1 + album;
						if (flag2) {
							s += ", " + year;
						}
					} else if (flag2) {
						s = s1 + year;
					}
					s = s + ")";
				}
				// Only titled items get the link appended; for an untitled web link the uri is
				// already the whole text.
				if (audioitem.isWebLink()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + audioitem.uri;
				}
			} else {
				String url = audioitem.uri;
				if (url == null || url.length() <= 0) {
					s = "";
				} else {
					s = audioitem.uri;
				}
			}
		} else {
			s = "";
		}
		return getString(com.mimelor.soundbird.finchsoundbird.R.string.listening_to, s);
	}

	/**
	 * Second step of the set-as-sound chain, after write-settings access is known. The code and
	 * position are stored first because the rationale dialog and the permission prompt return
	 * later through callbacks. With storage permission already granted it calls setAsSound at once
	 * and clears the pending pair; otherwise it asks, and onRequestPermissionsResult receives the
	 * same code 1, 2 or 3 and finishes the job.
	 */
	private void requestStoragePermissionThenSet(int i, int j) {
		pendingRequestCode = i;
		pendingItemIndex = j;
		DialogInterface.OnClickListener clicklistener;
		DialogInterface.OnCancelListener oncancellistener;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				clicklistener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialoginterface, int which) {
						// Any button other than OK clears the pending pair; OK keeps it so
						// onRequestPermissionsResult can still read the position.
						switch (which) {
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio267938.this, (new String[] {
								"android.permission.WRITE_EXTERNAL_STORAGE"
							}), pendingRequestCode);
							break;
						}
					}
				};
				oncancellistener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};
				showPermissionDialog(getString(com.mimelor.soundbird.finchsoundbird.R.string.file_save_permission_request), clicklistener, oncancellistener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, i);
			}
		} else {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code
			// sets nothing, and the pending pair is cleared either way.
			switch (i) {
			case 1:
				setAsSound(j, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(j, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(j, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;

			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the saved JSON copy, passing the allowed age in milliseconds; the
	 * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
	 * expand the list from resources.
	 */
	private void loadPlaylist(long l) {
		Intent obj = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.LOAD", null, this,
				Audio267938_PlaylistManager.class);
		obj.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
				"Audio267938_playlist.json");
		obj.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(obj);
	}

	/**
	 * Takes a finished lookup result. The pending task and item are cleared first so
	 * onSaveInstanceState no longer records a lookup in progress; the rest is posted to the
	 * handler, which removes progress dialog 3, fills the track-info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem audioitem, final TrackResult loadresult) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// The result is compared by reference with TrackResult.empty(). Either that
					// result or null shows only the item's own title and an empty stream section.
					if (loadresult != null && loadresult != TrackResult.empty()) {
						// The song title from the result goes two line breaks below the item's
						// title, so Radio with a result title of Tune becomes Radio, a blank line,
						// then Tune.
						String s = System.getProperty("line.separator");
						if (loadresult.getSongTitle().length() > 0) {
							trackInfoTitle = audioitem.title + s + s + loadresult.getSongTitle();
						} else {
							trackInfoTitle = audioitem.title;
						}
						int l;
						// A non-zero online value shows the online text; zero shows offline.
						if (loadresult.online != 0) {
							l = com.mimelor.soundbird.finchsoundbird.R.string.metadata_status_online;
						} else {
							l = com.mimelor.soundbird.finchsoundbird.R.string.metadata_status_offline;
						}
						// Stream details are one line each: the online or offline status, then
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, each through its own format string.
						trackInfoShoutcast = new StringBuilder()
								.append(getString(l))
								.append(s)
								.append(getString(
										com.mimelor.soundbird.finchsoundbird.R.string.metadata_current_listeners, new Object[] {
												Integer.valueOf(loadresult.currentListeners),
												Integer.valueOf(loadresult.uniqueListeners) })).append(s)
								.append(getString(
										com.mimelor.soundbird.finchsoundbird.R.string.metadata_peak_listeners, new Object[] {
											Integer.valueOf(loadresult.peakListeners) })).append(s)
								.append(getString(
										com.mimelor.soundbird.finchsoundbird.R.string.metadata_max_listeners, new Object[] {
											Integer.valueOf(loadresult.maxListeners) })).append(s)
								.append(getString(com.mimelor.soundbird.finchsoundbird.R.string.metadata_bitrate, new Object[] {
									Integer.valueOf(loadresult.bitrate) })).toString();
					} else {
						trackInfoTitle = audioitem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those sections for every lookup that goes through this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioitem.description;
					// A new result always opens at the top of the text.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioitem.uri);
				}
			});
		}
	}

	/**
	 * Shuffle on only changes the tint and keeps whatever icon is showing; sequential and any
	 * other mode reset the icon and use the inactive tint. A missing view makes this a no-op.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
		ImageButton imagebutton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.indicator_shuffle);
		if (imagebutton != null) {
			switch (shufflemode) {
			case SHUFFLE:
				imagebutton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				imagebutton.setImageDrawable(getResources().getDrawable(
						com.mimelor.soundbird.finchsoundbird.R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				imagebutton.setImageDrawable(getResources().getDrawable(
						com.mimelor.soundbird.finchsoundbird.R.drawable.ic_shuffle_black_24dp));
				imagebutton.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's list first, shuffling it when shuffle is turned on, then
	 * to the service's list. The service copy is shuffled only when hasSameOrder says its order
	 * differs from ours, which avoids shuffling twice when both already agree. The mode is then
	 * stored under PLAYLIST_MODE with a synchronous commit so getShuffleMode sees it at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Object obj;
		if (audioService != null) {
			obj = audioService.getPlaylist();
		} else {
			obj = null;
		}
		if (obj != null) {
			((Playlist) (obj)).shuffleMode = shufflemode;
			if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
				boolean flag = false;
				if (playlist != null) {
					flag = ((Playlist) (obj)).hasSameOrder(playlist);
				}
				if (!flag) {
					((Playlist) (obj)).shuffle();
				}
			}
		}
		updateShuffleIndicator(shufflemode);
		// Same preferences file that getShuffleMode and getRepeatMode read.
		obj = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
		if (obj != null) {
			obj = ((SharedPreferences) (obj)).edit();
			if (obj != null) {
				((android.content.SharedPreferences.Editor) (obj)).putString("PLAYLIST_MODE", shufflemode.name());
				((android.content.SharedPreferences.Editor) (obj)).commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Repeat-one gets its own icon; repeat-all and off share the plain repeat icon and differ only
	 * by the active or inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
		ImageView imageview = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.indicator_repeat);
		if (imageview != null) {
			switch (repeatmode) {
			case ALL_TRACKS:
				imageview
						.setImageDrawable(getResources().getDrawable(com.mimelor.soundbird.finchsoundbird.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(ThemeUtils.getAttrColor(this, com.mimelor.soundbird.finchsoundbird.R.attr.colorPrimary));
				imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageview.setImageDrawable(getResources().getDrawable(
						com.mimelor.soundbird.finchsoundbird.R.drawable.ic_repeat_one_black_24dp));
				imageview.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				imageview.setImageDrawable(getResources().getDrawable(
						com.mimelor.soundbird.finchsoundbird.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageview
						.setImageDrawable(getResources().getDrawable(com.mimelor.soundbird.finchsoundbird.R.drawable.ic_repeat_black_24dp));
				imageview.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is updated before the local list so playback follows the new mode even when no
	 * list is loaded here; the mode is then stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		updateRepeatIndicator(repeatmode);
		Object obj = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
		if (obj != null) {
			obj = ((SharedPreferences) (obj)).edit();
			if (obj != null) {
				((android.content.SharedPreferences.Editor) (obj)).putString("REPEAT_MODE", repeatmode.name());
				((android.content.SharedPreferences.Editor) (obj)).commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener,
			android.content.DialogInterface.OnCancelListener oncancellistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Shows exactly one of play and pause: pause only when the caller says the player is playing
	 * and the service is on this list, play in every other case. Both buttons are looked up lazily
	 * and cached.
	 */
	private void updatePlayPauseButtons(boolean flag) {
		boolean flag1 = false;
		if (flag && isPlayingThisPlaylist()) {
			flag1 = true;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.play);
		}
		if (playButton != null) {
			if (flag1) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.pause);
		}
		if (pauseButton != null) {
			if (flag1) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null uri counts as not new.
	 */
	private boolean isNewHtml(String s) {
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * First step of the set-as-sound chain when the app may not change system settings. OK opens
	 * the system write-settings screen for this package with request code 50; onActivityResult
	 * then goes on to the storage step if access was granted, or clears the pending pair if not.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingRequestCode = i;
		pendingItemIndex = j;
		showPermissionDialog(getString(com.mimelor.soundbird.finchsoundbird.R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialoginterface, int which) {
						switch (which) {
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
							startActivityForResult(intent, 50);
							break;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialoginterface) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * One Toast is kept and its text replaced on each call, instead of making a new Toast every
	 * time; empty or null text shows nothing.
	 */
	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * An argument of -1 means derive the active colour from the toolbar theme's primary text
	 * colour; any other value is used as the active colour. The inactive colour comes from the
	 * theme's secondary text colour, or stays equal to the active one when no toolbar theme is
	 * set. Shuffle and repeat start with the inactive tint until their indicators are updated.
	 */
	private void applyToolbarColors(int i) {
		if (i == -1) {
			int k = ThemeUtils.getAttrResourceId(this, com.mimelor.soundbird.finchsoundbird.R.attr.toolbar_theme);
			if (k != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, k));
			}
		} else {
			activeColor = i;
		}
		inactiveColor = activeColor;
		int j = ThemeUtils.getAttrResourceId(this, com.mimelor.soundbird.finchsoundbird.R.attr.toolbar_theme);
		if (j != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, j), activeColor);
		}
		PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
		ImageView imageview = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(activeColor, mode);
		}
		ImageView imageview1 = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.pause);
		if (imageview1 != null) {
			imageview1.setColorFilter(activeColor, mode);
		}
		TextView textview = (TextView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.track_title);
		if (textview != null) {
			textview.setTextColor(activeColor);
		}
		textview = (TextView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.time_current);
		if (textview != null) {
			textview.setTextColor(activeColor);
		}
		ImageView imageview2 = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.prev);
		if (imageview2 != null) {
			imageview2.setColorFilter(activeColor, mode);
		}
		imageview2 = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.next);
		if (imageview2 != null) {
			imageview2.setColorFilter(activeColor, mode);
		}
		imageview2 = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.indicator_shuffle);
		if (imageview2 != null) {
			imageview2.setColorFilter(inactiveColor, mode);
		}
		imageview2 = (ImageView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.indicator_repeat);
		if (imageview2 != null) {
			imageview2.setColorFilter(inactiveColor, mode);
		}
		TextView textview1 = (TextView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.time_total);
		if (textview1 != null) {
			textview1.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a list exists, the position is valid, the
	 * track is not a live stream and, for ringtones only, that the device has phone service; each
	 * failure shows its own toast. On success SetRingtoneService receives the item, the list
	 * folder and the sound type, and reports back through broadcasts that SetRingtoneReceiver
	 * listens for.
	 */
	private void setAsSound(int i, int j) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem audioitem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(i)) {
					audioitem = playlist.getItem(i);
				}
				if (audioitem != null) {
					if (audioitem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(com.mimelor.soundbird.finchsoundbird.R.string.unable_to_set_live_stream,
										new Object[] { getSoundTypeName(j) }), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && j == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent obj = new Intent(this, SetRingtoneService.class);
						obj.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", audioitem);
						obj.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						obj.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", j);
						startService(obj);
					}
				} else {
					Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(com.mimelor.soundbird.finchsoundbird.R.string.unable_to_set_no_external_storage,
							new Object[] { getSoundTypeName(j) }), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String s) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * Moves the list cursor, pushes the whole list to the service and sends a play intent carrying
	 * the position. Nulling trackTitleView makes the next updateSeekBar fetch the service's
	 * now-playing text again. When the player is not bound, it binds with the same intent and the
	 * connection callback redraws the controls.
	 */
	private void playTrackAt(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
		AudioItem audioitem;
		if (rvAdapter != null) {
			audioitem = ((PlaylistAdapter) rvAdapter).getItem(i);
		} else {
			audioitem = null;
		}
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", i);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventName() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int i) {
		String s;
		switch (i) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(com.mimelor.soundbird.finchsoundbird.R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(com.mimelor.soundbird.finchsoundbird.R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(com.mimelor.soundbird.finchsoundbird.R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + i);
		}
		return s;
	}

	/**
	 * The text is also kept in statusText, which is saved across recreation and compared with
	 * no_track when playback stops.
	 */
	private void setTrackTitle(String s) {
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Hands the manager a new playlist shell carrying the key, source, both modes and owner class,
	 * then sends the resource array ids so the manager fills it in and saves it afterwards. The
	 * refresh progress shows until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio267938_PlaylistManager.class);
		Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
		playlistexpander.key = "Audio267938/playlist_750575_672437_267938";
		playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistexpander.shuffleMode = getShuffleMode();
		playlistexpander.repeatMode = getRepeatMode();
		playlistexpander.ownerClass = getClass().getName();
		Audio267938_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID",
				com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_files);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID",
				com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_titles);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_descriptions);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_types);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267938_playlist.json");
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter the first time and only swaps its list afterwards, then scrolls back to
	 * the row stored by savePlaylistState.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						com.mimelor.soundbird.finchsoundbird.R.layout.audio_list_row_audio267938));
			} else {
				RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
				if (rvAdapter != null) {
					((PlaylistAdapter) rvAdapter).setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts track 0 when the player is stopped, or paused on a
			// different list; with the precedence of && over ||, a paused player already on this
			// list is left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean flag = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !flag) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * The stored name is read first, defaulting to OFF, so the result is non-null whenever the
	 * preferences object exists; the list, the service and OFF are used only when it doesn't. Enum
	 * valueOf throws on a stored name it does not know.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode obj = null;
		SharedPreferences obj1 = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
		if (obj1 != null) {
			obj = Playlist.RepeatMode.valueOf(obj1.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (obj == null) {
			if (playlist != null) {
				obj = playlist.repeatMode;
			} else if (audioService != null) {
				obj = audioService.getRepeatMode();
			} else {
				obj = Playlist.RepeatMode.OFF;
			}
		}
		return obj;
	}

	/**
	 * Works like getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode obj = null;
		SharedPreferences obj1 = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
		if (obj1 != null) {
			obj = Playlist.ShuffleMode.valueOf(obj1.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (obj == null) {
			if (playlist != null) {
				obj = playlist.shuffleMode;
			} else if (audioService != null) {
				obj = audioService.getShuffleMode();
			} else {
				obj = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return obj;
	}

	/**
	 * Writes the first fully visible row, 0 when none is, plus the player state and current track
	 * into the activity's own preferences, which are separate from the shared mode file.
	 * refreshAdapter reads listIndex back to restore the scroll.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int i = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == RecyclerView.NO_POSITION) {
				i = 0;
			}
			Object obj = getPreferences(MODE_PRIVATE);
			if (obj != null) {
				obj = ((SharedPreferences) (obj)).edit();
				if (obj != null) {
					((SharedPreferences.Editor) (obj)).putInt("listIndex", i);
					if (playlist != null) {
						((SharedPreferences.Editor) (obj)).putString("playerState", playlist.playbackState.name());
						((SharedPreferences.Editor) (obj)).putInt("currentTrack", playlist.getCurrentIndex());
					}
					((SharedPreferences.Editor) (obj)).commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the list is missing, so callers can use it as a null guard
	 * before touching audioService.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean flag = false;
		if (audioService != null && playlist != null) {
			flag = playlist.isSameAs(audioService.getPlaylist());
		}
		return flag;
	}

	/**
	 * Below Android M there is no runtime write-settings check, so access counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean flag = true;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			flag = Settings.System.canWrite(this);
		}
		return flag;
	}

	/**
	 * Phone service counts as present when no TelephonyManager is returned; only a PHONE_TYPE_NONE
	 * device reports false.
	 */
	private boolean hasPhoneService() {
		boolean flag = true;
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
		if (telephonymanager != null) {
			if (telephonymanager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Expands the refresh item's action view now, or sets startProgressWhenReady so
	 * onCreateOptionsMenu expands it once the item exists.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
			return;
		} else {
			startProgressWhenReady = true;
			return;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears the reference. The bar is
	 * enabled only when the service is on this list. With a track loaded it takes the duration as
	 * maximum, the position as progress and both times as text, and starts the one-second poll if
	 * playing. The title is fetched only while trackTitleView is null, which is why playTrackAt
	 * nulls it.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int l1 = audioService.getDuration();
					seekBar.setMax(l1);
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					l1 = audioService.getPosition();
					if (l1 != -1) {
						seekBar.setProgress(l1);
						setCurrentTimeText(TimeFormat.format(l1));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int i = audioService.getDuration();
					if (i != -1) {
						setTotalTimeText(TimeFormat.format(i));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
						// Only drags by the user move playback, and only for this list; progress
						// set from code also fires this listener, so the fromUser check stops a
						// feedback loop of seeks.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The list is handed over through the manager's static setter before the SAVE intent, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.action.SAVE", null, this,
				Audio267938_PlaylistManager.class);
		intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267938_playlist.json");
		Audio267938_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Gives the service a new version of the list while keeping the track it is playing. When the
	 * service list isn't identical to the activity's list but isSameAs the new one, the current
	 * index is recovered: the service index is kept if it still points at the playing item,
	 * otherwise the item is searched by itself and then by uri. A service holding a different list
	 * returns early and is left alone; a service holding none simply receives the new list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();

					//  If the track index doesn't point to the song that is playing,
					//  try to sync up based on the current track.

					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes the service's playback state so the rows draw the right
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position, which
	 * onContextItemSelected decodes. The ringtone entry appears only on devices with phone
	 * service. TrackMenuEntries receives whether this row is the track currently loaded in the
	 * service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioitem = playlist.getItem(position);
			if (audioitem != null) {
				menu.setHeaderTitle(audioitem.title);
				menu.add(6, position, Menu.NONE, com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, position, Menu.NONE, com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_share);
			}
			TrackMenuEntries.add(menu, position, audioitem, audioCacheService, audioService,
					isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && audioService.hasTrack());
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mimelor.soundbird.finchsoundbird.R.string.Audio267938_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mimelor.soundbird.finchsoundbird.R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen: with access granted, the pending
	 * request moves on to the storage permission step; without it, the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		if (i == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play pushes the list to the service and starts it at the list's current index, 0 when there
	 * is no list. Previous and next go to the service only while it plays this list; otherwise
	 * they just move the local cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int k = view.getId();
			if (k == com.mimelor.soundbird.finchsoundbird.R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int i = 0;
					if (playlist != null) {
						i = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", i);
					intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (k == com.mimelor.soundbird.finchsoundbird.R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (k == com.mimelor.soundbird.finchsoundbird.R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (k == com.mimelor.soundbird.finchsoundbird.R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (k == com.mimelor.soundbird.finchsoundbird.R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (k == com.mimelor.soundbird.finchsoundbird.R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mimelor.soundbird.finchsoundbird.R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,	getString(com.mimelor.soundbird.finchsoundbird.R.string.audio_shuffle_is_off));
				}
			} else if (k == com.mimelor.soundbird.finchsoundbird.R.id.indicator_repeat) {
				// Each tap moves one step: off to repeat one, repeat one to repeat all, repeat all
				// back to off.
				Playlist.RepeatMode repeatmode = getRepeatMode();
				switch (repeatmode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(com.mimelor.soundbird.finchsoundbird.R.string.repeating_current_song));
					break;
				case ONE_TRACK: 
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(com.mimelor.soundbird.finchsoundbird.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(com.mimelor.soundbird.finchsoundbird.R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row position, and -1 goes straight to the superclass. Groups 1 to 3 start
	 * the set-as-sound chain: write-settings access first, then storage permission, then
	 * setAsSound. The remaining groups share, show details, download, cancel a download, play,
	 * pause, stop, restart or delete the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		boolean flag = true;
		int i = menuitem.getItemId();
		if (i != -1) {
			Intent obj;
			switch (menuitem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, i);
					} else {
						requestWriteSettingsPermission(1, i);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, i);
					} else {
						requestWriteSettingsPermission(2, i);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, i);
					} else {
						requestWriteSettingsPermission(3, i);
					}
				}
				break;
			// Shares the formatted text of the long-pressed track as plain text, falling back to
			// listening_to with the app name when the text is empty.
			case 4:
				if (shareMenuEnabled) {
					obj = null;
					if (playlist != null) {
						AudioItem audioitem = playlist.getItem(i);
						if (audioitem != null) {
							String s = formatNowPlaying(audioitem);
							if (s.length() == 0) {
								s = getString(com.mimelor.soundbird.finchsoundbird.R.string.listening_to,
										AppInfo.getAppName(this, themeIndex));
							}
							obj = new Intent("android.intent.action.SEND");
							obj.setType("text/plain");
							obj.putExtra("android.intent.extra.TEXT", s);
						} else {
							Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (obj != null) {
						startActivity(obj);
					}
				}
				break;
			// Remembers the item and shows progress dialog 3; the lookup itself starts in
			// onPrepareDialog.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(i);
					if (item != null) {
						item.type.isLiveStream();
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 differ only in the last enqueueDownload argument and the matching
			// AUTOPLAY extra, true here and false in 12. Without a bound cache service the request
			// goes out as a DOWNLOAD intent, which also starts that service.
			case 11:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(i);
					if (audioitem != null) {
						if (audioitem.isDownloadable()) {
							if (!audioitem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioitem.uri, false, true);
								} else {
									obj = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									obj.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI",
											audioitem.uri);
									obj.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
									startService(obj);
								}
								Audio267938.getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(i);
					if (audioitem != null) {
						if (audioitem.isDownloadable()) {
							if (!audioitem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.enqueueDownload(audioitem.uri, false, false);
								} else {
									obj = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									obj.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI",
											audioitem.uri);
									obj.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
									startService(obj);
								}
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; with none, nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioitem = playlist.getItem(i);
					if (audioitem != null) {
						audioCacheService.cancelDownload(audioitem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(i);
				Audio267938.getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(i);
				Audio267938.getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause acts only when the long-pressed row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null) {
					boolean flag2 = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(i)) {
							flag2 = true;
						}
					}
					if (flag2) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean flag2 = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(i)) {
							flag2 = true;
						}
					}
					if (flag2) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// For the current track the player seeks back to 0 and the cache priority is reset;
			// for any other track only the priority is reset, which needs the cache service. Rows
			// are redrawn only when one of these happened.
			case 18:
				if (audioService != null && playlist != null) {
					boolean flag1 = false;
					boolean refresh;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						flag1 = playlist.isCurrentIndex(i);
					}
					if (flag1) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getUri(i), 0);
						}
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getUri(i), 0);
						refresh = true;
					} else {
						refresh = false;
					}
					if (refresh) {
						RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
						if (rvAdapter != null) {
							rvAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(i);
					if (audioitem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioitem.uri);
						} else {
							obj = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							obj.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioitem.uri);
							startService(obj);
						}
					}
				}
				break;
			default:
				flag = super.onContextItemSelected(menuitem);
				break;
			}
		} else {
			flag = super.onContextItemSelected(menuitem);
		}
		return flag;
	}

	/**
	 * Inflates the control bar, hooks the buttons, restores saved state, then picks the playlist
	 * source and sets up colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean startTrackInfo = false;

		setToolbarTitle(com.mimelor.soundbird.finchsoundbird.R.string.Audio267938_activity_title);

		ViewStub viewstub = (ViewStub) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(com.mimelor.soundbird.finchsoundbird.R.layout.music_controls);
			viewstub.setInflatedId(View.NO_ID);
			// An inflate that returns no view hides the stub so no empty bar takes space.
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevbutton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.prev);
		if (prevbutton != null) {
			prevbutton.setOnClickListener(this);
		}
		ImageButton nextbutton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.next);
		if (nextbutton != null) {
			nextbutton.setOnClickListener(this);
		}
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			shuffleIndicatorButton.setOnClickListener(this);
		}
		ImageButton repeatIndicatorButton = (ImageButton) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.indicator_repeat);
		if (repeatIndicatorButton != null) {
			repeatIndicatorButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeIndex == -1) {
			themeIndex = AppInfo.getAppNameResId(this);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				startTrackInfo = true;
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
		// When the manager is idle, an expandable list is loaded from its saved copy and arrives
		// later by broadcast, while a plain list is built from resources at once. When the manager
		// is already busy, the broadcast it will send is awaited instead.
		if (!Audio267938_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_types, com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long l1 = 0L;
				// A track-info dialog that is showing or pending passes 0; otherwise 86400000 ms,
				// which is 24 × 60 × 60 × 1000, one day.
				if (!showingTrackInfo && !startTrackInfo) {
					l1 = 86400000L;
				}
				loadPlaylist(l1);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio267938/playlist_750575_672437_267938";
				playlistExpander = playlistExpander.fromResources(this, com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_files,
						com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_titles, com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_descriptions,
						com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags are derived here; after recreation they were already
			// restored from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_types, com.mimelor.soundbird.finchsoundbird.R.array.Audio267938_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio267938_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, (LinearLayout) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours apply until onToolbarSwatchReady supplies others.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track details and keeps its view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; dialog 3 is the progress shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.mimelor.soundbird.finchsoundbird.R.layout.audio_track_info, null);
			final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this).setTitle(com.mimelor.soundbird.finchsoundbird.R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Closing the details dialog either way clears showingTrackInfo, so it is not
					// reopened after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = alertbuilder.create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(com.mimelor.soundbird.finchsoundbird.R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress stops the lookup and removes dialog 3 so the next
					// showDialog(3) builds a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(com.mimelor.soundbird.finchsoundbird.R.menu.audio_list_options_menu, menu);

		// Show the Share item on the action bar, or remove it when sharing is disabled.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(com.mimelor.soundbird.finchsoundbird.R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(com.mimelor.soundbird.finchsoundbird.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mimelor.soundbird.finchsoundbird.R.id.share);
		}

		// The refresh item is kept only for expandable lists, and any request to show progress
		// made before the menu existed is replayed now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mimelor.soundbird.finchsoundbird.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mimelor.soundbird.finchsoundbird.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Dropping these references means a late result or connection callback finds no item or
		// service.
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag;

		switch (menuitem.getItemId()) {
		default:
			flag = false;
			break;

		case com.mimelor.soundbird.finchsoundbird.R.id.goto_current_track:
			Toast.makeText(this, com.mimelor.soundbird.finchsoundbird.R.string.no_current_track, Toast.LENGTH_LONG).show();
			flag = true;
			break;

		// Shuffle items set the mode but leave flag false, so the superclass still sees the
		// selection.
		case com.mimelor.soundbird.finchsoundbird.R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			flag = false;
			break;

		case com.mimelor.soundbird.finchsoundbird.R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			flag = false;
			break;

		// Repeat items take effect only while a list exists; without one they fall through to the
		// superclass.
		case com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				flag = true;
				break;
			} else {
				flag = false;
				break;
			}
		case com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				flag = true;
				break;
			} else {
				flag = false;
				break;
			}
		case com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				flag = true;
				break;
			} else {
				flag = false;
				break;
			}
		case com.mimelor.soundbird.finchsoundbird.R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			flag = true;
			break;

		// The scroll position is saved before expanding so refreshAdapter can return to it when
		// the new list arrives.
		case com.mimelor.soundbird.finchsoundbird.R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			Audio267938.getEventName();
			getActivityTitleForAnalytics();
			flag = true;
			break;

		// Prefers the service's now-playing text, skipped when it equals no_track, and adds the
		// current item's uri for web links; without a loaded track it formats the list's current
		// item. Empty text falls back to listening_to with the app name.
		case com.mimelor.soundbird.finchsoundbird.R.id.share:
			String s = "";
			if (audioService != null && audioService.hasTrack()) {
				String s1 = audioService.getNowPlayingText();
				if (s1 != null && s1.length() > 0 && !s1.equals(getString(com.mimelor.soundbird.finchsoundbird.R.string.no_track))) {
					s = getString(com.mimelor.soundbird.finchsoundbird.R.string.listening_to, s1);
				}
				AudioItem audioitem = audioService.getCurrentItem();
				if (audioitem != null && audioitem.isWebLink()) {
					if (s.length() > 0) {
						s = s + " ";
					}
					s = s + audioitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				s = formatNowPlaying(playlist.getCurrentItem());
			}
			String s2 = s;
			// With no track text at all, the share falls back to listening_to with the
			// app name.
			if (s.length() == 0) {
				s2 = getString(com.mimelor.soundbird.finchsoundbird.R.string.listening_to, AppInfo.getAppName(this, themeIndex));
			}
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", s2);
			startActivity(intent);
			flag = true;
			break;
		}
		if (!flag) {
			flag = super.onOptionsItemSelected(menuitem);
		}
		return flag;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * For dialog 2 each section, heading, divider and text, shows only when its text is non-empty.
	 * For dialog 3 this is where the lookup starts, since showDialog(3) always passes through
	 * here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textview = (TextView) trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.title_text);
				if (textview != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textview.setText(trackInfoTitle);
					} else {
						textview.setText(getString(com.mimelor.soundbird.finchsoundbird.R.string.track_has_no_title));
					}
				}
				View artist_heading_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.artist_heading);
				View artist_line_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.artist_line);
				TextView artist_text_view = (TextView) trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artist_heading_view != null) {
						artist_heading_view.setVisibility(View.VISIBLE);
					}
					if (artist_line_view != null) {
						artist_line_view.setVisibility(View.VISIBLE);
					}
					if (artist_text_view != null) {
						artist_text_view.setText(trackInfoArtist);
						artist_text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (artist_heading_view != null) {
						artist_heading_view.setVisibility(View.GONE);
					}
					if (artist_line_view != null) {
						artist_line_view.setVisibility(View.GONE);
					}
					if (artist_text_view != null) {
						artist_text_view.setVisibility(View.GONE);
					}
				}
				View album_heading_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.album_heading);
				View album_line_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.album_line);
				TextView album_text_view = (TextView) trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (album_heading_view != null) {
						album_heading_view.setVisibility(View.VISIBLE);
					}
					if (album_line_view != null) {
						album_line_view.setVisibility(View.VISIBLE);
					}
					if (album_text_view != null) {
						album_text_view.setText(trackInfoAlbum);
						album_text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (album_heading_view != null) {
						album_heading_view.setVisibility(View.GONE);
					}
					if (album_line_view != null) {
						album_line_view.setVisibility(View.GONE);
					}
					if (album_text_view != null) {
						album_text_view.setVisibility(View.GONE);
					}
				}
				View year_heading_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.year_heading);
				View year_line_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.year_line);
				TextView year_text_view = (TextView) trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (year_heading_view != null) {
						year_heading_view.setVisibility(View.VISIBLE);
					}
					if (year_line_view != null) {
						year_line_view.setVisibility(View.VISIBLE);
					}
					if (year_text_view != null) {
						year_text_view.setText(trackInfoYear);
						year_text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (year_heading_view != null) {
						year_heading_view.setVisibility(View.GONE);
					}
					if (year_line_view != null) {
						year_line_view.setVisibility(View.GONE);
					}
					if (year_text_view != null) {
						year_text_view.setVisibility(View.GONE);
					}
				}
				View shoutcast_heading_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.shoutcast_heading);
				View shoutcast_line_view = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.shoutcast_line);
				TextView shoutcast_text_view = (TextView) trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcast_heading_view != null) {
						shoutcast_heading_view.setVisibility(View.VISIBLE);
					}
					if (shoutcast_line_view != null) {
						shoutcast_line_view.setVisibility(View.VISIBLE);
					}
					if (shoutcast_text_view != null) {
						shoutcast_text_view.setText(trackInfoShoutcast);
						shoutcast_text_view.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcast_heading_view != null) {
						shoutcast_heading_view.setVisibility(View.GONE);
					}
					if (shoutcast_line_view != null) {
						shoutcast_line_view.setVisibility(View.GONE);
					}
					if (shoutcast_text_view != null) {
						shoutcast_text_view.setVisibility(View.GONE);
					}
				}
				final View description_heading_view = trackInfoView.findViewById(
						com.mimelor.soundbird.finchsoundbird.R.id.description_heading);
				View description_line_view = trackInfoView.findViewById(
						com.mimelor.soundbird.finchsoundbird.R.id.description_line);
				TextView description_text_view = (TextView) trackInfoView.findViewById(
						com.mimelor.soundbird.finchsoundbird.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (description_heading_view != null) {
						description_heading_view.setVisibility(View.VISIBLE);
					}
					if (description_line_view != null) {
						description_line_view.setVisibility(View.VISIBLE);
					}
					if (description_text_view != null) {
						description_text_view.setText(trackInfoDescription);
						description_text_view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
								com.mimelor.soundbird.finchsoundbird.R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling before layout would have no height to move within.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (description_heading_view != null) {
						description_heading_view.setVisibility(View.GONE);
					}
					if (description_line_view != null) {
						description_line_view.setVisibility(View.GONE);
					}
					if (description_text_view != null) {
						description_text_view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataFetchTask unless isNewHtml says the uri matches
			// lastBadHtml, in which case an empty result is shown straight away. Asset files are
			// opened as descriptors and read by AssetInfoTask; anything else goes to
			// RemoteMetadataTask with its uri.
			final AudioItem audioitem = trackInfoItem;
			if (audioitem != null) {
				if (audioitem.type.isLiveStream()) {
					if (isNewHtml(audioitem.uri)) {
						trackInfoItem = audioitem;
						MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio267938LoadCallback(this, audioitem));
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioitem.uri });
					} else {
						showTrackInfo(audioitem, TrackResult.empty());
					}
				} else {
					trackInfoItem = audioitem;
					
					// Shared by asset and local-file lookups.
					AssetInfoCallback assetInfoCallback = new Audio267938TrackInfoCallback(this, audioitem);
					
					if (audioitem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(assetInfoCallback);
						trackInfoTask = assetInfoTask;
						try {
							String s = audioitem.uri;
							String s1 = playlist != null ? playlist.folder : null;
							// A non-empty folder is prefixed to the asset path, so folder audio
							// and uri a.mp3 open audio/a.mp3.
							if (s1 != null && !"".equals(s1)) {
								s = playlist.folder + "/" + s;
							}
							AssetFileDescriptor descriptors[] = new AssetFileDescriptor[1];
							descriptors[0] = getAssets().openFd(s);
							assetInfoTask.execute(descriptors);
						} catch (IOException ioexception) {
							ioexception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio267938ResetRunnable(this, audioitem));
							}
						}
					} else {
						RemoteMetadataTask localInfoTask = new RemoteMetadataTask(assetInfoCallback);
						trackInfoTask = localInfoTask;
						localInfoTask.execute(new String[] { audioitem.uri });
					}
				}
			} else if (handler != null) {
				// With no item to look up, the progress dialog is removed and a toast tells so.
				handler.post(new Audio267938ErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes, so the menu agrees with the
	 * indicators.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(com.mimelor.soundbird.finchsoundbird.R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem shuffleModeItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						com.mimelor.soundbird.finchsoundbird.R.id.shuffle_mode_off : com.mimelor.soundbird.finchsoundbird.R.id.shuffle_mode_on);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				int repeatModeMenuId = com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF: repeatModeMenuId = com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_off; break;
				case ONE_TRACK: repeatModeMenuId = com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_single; break;
				case ALL_TRACKS: repeatModeMenuId = com.mimelor.soundbird.finchsoundbird.R.id.repeat_mode_all; break;
				}
				MenuItem repeatModeItem = repeatSubMenu.findItem(repeatModeMenuId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 finish the set-as-sound request with the stored position when the first
	 * permission was granted; other codes go to the superclass. The pending pair is cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults) {
		switch (i) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			 {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(i, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable lists the manager's last status decides what happens on return: EXPANDED
	 * rebuilds from resources, SAVED reloads the saved copy allowing one day of age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus playlistStatus = Audio267938_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L /* 1 day */);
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
		// Marks that the activity is being recreated; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live ScrollView, and only while the details dialog is
	 * showing, so the saved value matches what the user sees.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mimelor.soundbird.finchsoundbird.R.id.scrollview);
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
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent and player type 0, binds the cache service, and
	 * registers the three receivers; each step is guarded so a repeated onStart does not bind or
	 * register twice. updateSeekBar then draws whatever is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new Audio267938.AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentfilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentfilter1 = new IntentFilter("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
			intentfilter1.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
			intentfilter1.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new Audio267938.SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentfilter1);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter2.addAction("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter2.addAction("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter2.addAction("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter2.addAction("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new Audio267938.PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentfilter2);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless a save is already running, then undoes everything onStart
	 * set up. The time text is made visible again because the blink timer may have stopped while
	 * it was hidden. Views cached by findViewById are dropped so they are looked up again next
	 * time.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio267938_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the control bar as it is; the accent colour is always passed on,
	 * and -1 there makes applyToolbarColors use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mimelor.soundbird.finchsoundbird.R.layout.audio_main);
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles player broadcasts, ignoring all of them while the service is on a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
					intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);

					// The STATE extra must name an AudioService.PlaybackState; valueOf throws on a
					// null or unknown name.
					switch (AudioService.PlaybackState.valueOf(stateName)) {

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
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

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// On stop the position resets to 0:00 and a shown track title is blanked; the
					// no_track text is left in place.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(com.mimelor.soundbird.finchsoundbird.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(com.mimelor.soundbird.finchsoundbird.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
					}

					// Every state change redraws the rows so their state marks follow the player.
					RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
				} else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track; while the player is stopped and a title other
					// than no_track is shown, new text is replaced by a blank.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(com.mimelor.soundbird.finchsoundbird.R.string.no_track);
					} else {
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(com.mimelor.soundbird.finchsoundbird.R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
					// Reached only for ERROR: the branch test excludes TRACK_CHANGED and any other
					// action, so track changes are not handled here.
					String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Both result actions are recognised but neither changes anything on screen.
	 */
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
	 * Handles the manager's answers to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service plays this list is worked out before the list is replaced,
				// so the comparison uses the old list; a bound service with no list also counts as
				// playing this one.
				boolean playingThis = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playingThis = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list takes the stored modes, is synced with the service, shown, and
				// saved again; a paused player on this list restarts the blink.
				Playlist incomingPlaylist = Audio267938_PlaylistManager.getCurrentPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThis = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					playingThis = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist incomingPlaylist = Audio267938_PlaylistManager.getCurrentPlaylist();
				if (incomingPlaylist != null) {
					playlist = incomingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playingThis) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();

			} else if (!"com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mimelor.soundbird.finchsoundbird.Audio267938.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status changes the screen, by hiding the refresh
				// progress; other statuses and PLAYLIST_SAVED are ignored.
				String statusString = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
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

	/**
	 * Reconciles the cache service's records with the list off the main thread and returns whether
	 * any record changed, so onPostExecute redraws the rows only when needed. It reads the
	 * activity's playlist and services through the activity field set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio267938 activity;

		@Override
		protected final Object doInBackground(Object params[]) {

			boolean changed = false;
			// Without both a list and a cache service there is nothing to compare, so the result
			// is false.
			if (activity.playlist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			} else {
				// When CachePrefs.isEnabled is false the file is never checked, fileExists stays
				// false, and every completed record is marked incomplete.
				boolean cacheClean = CachePrefs.isEnabled();
				boolean streamQueue = CachePrefs.isAutoDownloadEnabled();
				Playlist playlist = activity.playlist;
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					// When the service plays another list, each track is compared with
					// AudioItem.empty() instead of the playing item.
					boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentTrack = null;
					if (playingThis) {
						currentTrack = audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					int count = playlist.size();
					int i = 0;
					do {
						if (i >= count || isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String trackFile = track.uri;
							boolean matchesCurrent = track.matches(currentTrack);

							if (activity.audioCacheService.contains(trackFile)) {
								Object obj = activity.audioCacheService.getItem(trackFile);
								if (((CacheItem) (obj)).completed) {
									boolean fileExists = false;
									if (cacheClean && activity.audioCacheService != null
											&& trackFile != null && trackFile.length() > 0) {
										String fileName = activity.audioCacheService.getFilePath(trackFile);
										File file = new File(fileName);
										if (file.exists()) {
											fileExists = true;
										}
									}
									// Forget downloads whose cached file is no longer there.
									if (!fileExists) {
										activity.audioCacheService.setCompleted(trackFile, false);
										changed = true;
									}
								}
								obj = ((CacheItem) (obj)).state;

								// With auto-download on, a queued record is enqueued again if the
								// track is downloadable and not a live stream; a record still
								// marked playing or streaming for a track that is not current goes
								// to STOPPED.
								if (streamQueue && obj == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable()) {
										if (!track.type.isLiveStream()) {
											activity.audioCacheService.enqueueDownload(track.uri, false, false);
										}
									}
								} else if (obj == CacheItem.CacheState.PLAYING || obj == CacheItem.CacheState.STREAMING) {
									if (!playingThis || !matchesCurrent) {
										activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track's record takes the player's state: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and unchanged
							// otherwise.
							if (playingThis && matchesCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									activity.audioCacheService.setStatus(trackFile, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
						i++;
					} while (true);
				} else {
					// Without a player, only the completed-file check runs; playback states are
					// left as they are.
					int count = playlist.size();
					int i = 0;
					do {
						if (i >= count || isCancelled()) {
							break;
						}
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String s1 = track.uri;
							if (activity.audioCacheService.contains(s1)) {
								boolean fileExists = true;
								CacheItem cacheItem = activity.audioCacheService.getItem(s1);
								if (cacheItem.completed) {
									fileExists = false;
									if (cacheClean && activity.audioCacheService != null
											&& s1 != null && s1.length() > 0) {
										String fileName = activity.audioCacheService.getFilePath(s1);
										File file = new File(fileName);
										if (file.exists()) {
											fileExists = true;
										}
									}
									if (!fileExists) {
										activity.audioCacheService.setCompleted(s1, false);
										changed = true;
									}
								}
							}
						}
						i++;
					} while (true);
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows are redrawn only when the task was not cancelled, reported a change, and the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object obj) {
			Boolean boolean1 = (Boolean) obj;
			if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
