/*
 * Runs a playlist screen that plays audio through a bound AudioService and manages downloads
 * through a bound AudioCacheService. Both services are bound, and three broadcast receivers
 * registered, in onStart; all of them are released again in onStop. The playlist is either built
 * at once from resource arrays or, when it is expandable, loaded and expanded by
 * Audio267922_PlaylistManager, which hands the result back through a static field plus a
 * broadcast. Shuffle and repeat modes persist in SharedPreferences and are pushed to both the
 * local and the service playlist. Ringtone, notification and alarm actions pass through
 * write-settings and storage permission steps that remember the pending request in two fields.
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
 * Plays a playlist of audio tracks.
 */
public class Audio267922 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Returns "audio_event", built as "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Group ids for track context-menu items. onContextItemSelected switches on the group id to
     * pick the action and reads the track's playlist index from the item id, so every constant
     * here must stay distinct.
     */
    interface ContextMenuType {
        int RINGTONE = 1;
        int NOTIFICATION_SOUND = 2;
        int ALARM_SOUND = 3;
        int SHARE = 4;
        int TRACK_INFO = 6;

        int DOWNLOAD_AND_PLAY = 11;
        int DOWNLOAD_ONLY = 12;
        int CANCEL_DOWNLOAD = 13;

        int PLAY = 14;

        int PLAY_TOP = 15;
        int PAUSE_TOP = 16;
        int STOP_TOP = 17;
        int MOVE_TOP = 18;

        int DELETE_FILE = 19;
    }

    /**
     * Bundle keys for the track-info dialog state. onSaveInstanceState writes them and onCreate
     * reads them back, so the dialog can be shown again after the activity is recreated.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    /**
     * Permission request codes. They double as the choice of sound type: 1 sets a ringtone, 2 a
     * notification sound and 3 an alarm sound, in both requestStoragePermissionAndSet and
     * onRequestPermissionsResult.
     */
    private final static int FILE_SAVE_PERMISSION_REQUEST = 1;
    private final static int FILE_ALARM_PERMISSION_REQUEST = 3;
    private final static int FILE_NOTIFICATION_PERMISSION_REQUEST = 2;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound request.
     */
    private final static int CHANGE_SYSTEM_SETTINGS_REQUEST = 50;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GATHERING_DIALOG = 3;

    /**
     * Bundle keys for the refresh-animation state and the menu state, restored in onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the AUDIO_ACTIVITY preferences file. They hold enum constant names that
     * getRepeatMode and getShuffleMode read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_ACTIVITY = "com.mimelor.soundbird.finchsoundbird.AudioActivity";
    /**
     * PLAYLIST_FILENAME names the file that the playlist manager loads and saves. CACHE_FILENAME
     * is passed to switchCache. PLAYLIST_KEY is set on every expander this activity builds.
     */
    private static final String PLAYLIST_FILENAME = "Audio267922_playlist.json";
    private static final String CACHE_FILENAME = "Audio267922_cache.dat";
    private static final String PLAYLIST_KEY = "Audio267922/playlist_750575_672437_267922";
    private static final String RINGTONE_TYPE = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Key in the activity's private preferences holding the first fully visible list row, written
     * by savePlaybackState and read by refreshPlaylistView.
     */
    private static final String LIST_INDEX = "listIndex";

    /**
     * Intent extras for the audio and cache services. EXTRA_TRACK_INDEX carries the playlist
     * position to play, and EXTRA_AUTOPLAY tells the cache service whether to play after
     * downloading.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mimelor.soundbird.finchsoundbird.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE";

    private static final String EXTRA_PLAYLIST_FILENAME = "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME";

    /**
     * Actions broadcast by the audio service. onStart registers an AudioServiceReceiver for all
     * five of them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR";

    private static final String RINGTONE_SET = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR";

    /**
     * Actions broadcast by the playlist manager. They are handled by PlaylistManagerReceiver after
     * a load, expand or save request.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.broadcast.ERROR";

    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set true when the activity hands over a non-configuration instance and false again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * progressWhenReady records a refresh animation that was requested before the refresh menu
     * item existed, so onCreateOptionsMenu can start it. needRefreshAction keeps the refresh item
     * in the menu. When expandPending is true, track 0 is played once the service connects or the
     * list is refreshed.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;
    private boolean expandPending;
    /**
     * Mirrors the text last passed to setTrackTitleText. It is saved in the bundle so the title
     * survives recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * The item whose info is being fetched. A non-null value, including one restored from the
     * bundle, makes the gathering dialog start the fetch in onPrepareDialog.
     */
    AudioItem gettingTrackItem;

    /**
     * The running metadata fetch. It is cancelled when the gathering dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a stream's URI in differsFromLastHtml to decide whether to fetch stream
     * info again; it is kept in the saved bundle.
     */
    volatile String lastBadHtml;

    /**
     * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog renders
     * them, and they are saved so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Remembers a sound request across the permission and settings screens. The first field holds
     * the request code and the second the playlist index of the track; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder cacheInfo;

    /**
     * serviceBinding is set when bindService is called for the player, and onStop unbinds when
     * either it or serviceBound is true, so a bind still in flight is also released.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The current cache reconciliation task. It is started on each cache-service connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * View references are looked up lazily with findViewById. onStop nulls the seek bar and the
     * title view so they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on each blink tick, so the current time alternates between visible and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * accentColor tints the main controls and tintColor tints the inactive mode icons. Both start
     * at the default shown here until applyThemeColors replaces them.
     */
    private int toolbarColor;
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private Playlist playlist;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Resolved once in onCreate and used to fetch the app name for share text when no track text
     * is available.
     */
    int themeResId = -1;

    /**
     * One Toast is reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;

    /**
     * Switches for the context-menu actions and the toolbar share action. Each one is checked both
     * when the menu is built and again when the action is handled.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;

    // Handler for track information
    private final Handler handler = new Handler();

    /**
     * Display rotation captured when the activity is created.
     */
    private int lastRotation = -1;

    /**
     * Dispatches the transport and mode buttons by view id. Play hands our playlist to the service
     * and starts it at the playlist's current index, or at 0 when there is no playlist. Prev and
     * next go through the service only when it holds our playlist; otherwise they move the local
     * cursor and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent is sent, so the
                    // index in EXTRA_TRACK_INDEX refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX,
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Note that current service playlist may not match ours.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service holds another list or nothing, so only the local cursor moves;
                    // notifyDataSetChanged redraws the rows that show the current track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Note that current service playlist may not match ours.
                if (isPlayingOurPlaylist()) {
                    final Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each toggle saves the new mode and shows a toast naming it.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: from ONE_TRACK the next tap selects ALL_TRACKS and shows the "repeating
                // all songs" text.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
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
     * Negative positions, such as a row whose adapter position is no longer known, are ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every item gets the track's playlist index as its item id and the action as its group id.
     * The ringtone entry is offered only on voice-capable devices. TrackMenuEntries gets a flag
     * that is true only when the service holds our playlist, this row is the current index and the
     * service has a track loaded.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuType.TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && isVoiceCapable()) {
                menu.add(ContextMenuType.RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(ContextMenuType.NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(ContextMenuType.ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(ContextMenuType.SHARE, index, 0, R.string.audio_context_menu_share);
            }
            TrackMenuEntries.add(menu, index, item, audioCacheService, audioService,
                    isPlayingOurPlaylist() && playlist.isCurrentIndex(index) && audioService.hasTrack());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // AudioCacheServiceReceiver

    /**
     * Handles playback broadcasts only while the service holds our playlist; anything arriving for
     * another list is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (isPlayingOurPlaylist()) /* Doesn't make sense to change states based on when we're not playing */
            {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    final String stringState = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // valueOf needs the exact constant name; a missing extra (null) or an unknown
                    // name throws instead of falling through to the default case.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stringState);

                    switch (state) {
                        // Preparing shows the pause button and resets the seek bar and the time to
                        // zero, so the UI already expects playback to start.
                        case Preparing:
                            // Clear the seek bar to show that we expect to start playing.
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // A "no track" message is left in place; any other title is cleared.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseVisibility(false);
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBarState();
                            updatePlayPauseVisibility(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track playback state, so the whole list is redrawn after every
                    // state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))){
                        nowPlayingText = "";
                    }
                    setTrackTitleText(nowPlayingText);
                }
                // Not yet used.
                else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                }
                else if (BROADCAST_ERROR.equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
                else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    // The position is applied straight to the seek bar, whose maximum
                    // updateSeekBarState sets from the service duration, so both use the same
                    // units.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                }
            }
        } // onReceive() method
    } // AudioServiceReceiver

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so it stops on its own after a pause or stop; updateSeekBarState starts it again. A
     * position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the view on first use; the text is skipped silently if the layout has no such view.
     */
    private void setCurrentTimeText(String positionText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(positionText);
        }
    }

    private void setTotalTimeText(String durationText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(durationText);
        }
    }

    // Makes the current time flash while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it. Example: with the
        // flag false the time is hidden and the next tick shows it again.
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

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view has already been found. It forces the view visible so a stop
     * during the hidden phase does not leave it blank.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar if onStop dropped it, then zeroes both the bar and the time text.
     */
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
     * Both modes are read from preferences, not from either playlist.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * On connection the service instance is taken from the binder's reference. If the service
     * already holds a non-empty playlist that isSameAs ours, this activity adopts the service's
     * instance so both share one object. If the service has no playlist or an empty one, it gets
     * ours. A different list is left alone. In both adopting cases autoplay is turned off.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // From here on audioService is non-null, so the Paused check below can call it
            // directly.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBarState();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending expansion is started here, once the service can accept a play request.
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; the audioService reference is kept until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is switched to this activity's cache file before
     * CacheSyncTask reconciles the cache with the playlist. The order matters because the task
     * reads entries from the active cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio267922.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheInfo = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the accent colour. The other modes reset
     * the drawable and use the dimmer tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable. Active modes use the accent colour and OFF uses
     * the tint. In ALL_TRACKS the accent filter is applied last, so it is the one that stays.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and stores the
     * constant name with a synchronous commit. A toast appears only for non-empty text, so the
     * menu paths that pass null stay silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shuffles the local playlist first. The service's playlist is shuffled separately only when
     * there is no local list or hasSameOrder reports that its order differs from ours. Then the
     * icon is updated and the mode persisted.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Analytics and layout hooks from AndromoActivity. They return fixed values, apart from the
     * resource-backed title and class list.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267922_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" tag.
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
     * After the write-settings screen, the pending sound request continues with the
     * storage-permission step if writing is now allowed. Otherwise the pending fields are cleared.
     * super always receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_SYSTEM_SETTINGS_REQUEST) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingSoundType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: it inflates the music-controls stub, wires the buttons and sets up the
     * list. It then restores saved state and either requests the playlist from the manager or
     * builds it from resources. Finally it attaches ads, records the rotation and applies theme
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267922_activity_title);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root view already has instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            final View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout is required to contain the recycler; it is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Remember theme ID for sharing.
        if (themeResId == -1) {
            themeResId = AppInfo.getAppNameResId(this);
        }

        // Restoring saved state, null if first run.
        boolean isShowingTrackInfo = false;
        // A restored gettingTrackItem counts as showing track info, so the saved playlist is
        // loaded without an age limit below.
        if (savedInstanceState != null) {
            isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        expandPending = false;

        // When no load is in progress, an expandable playlist is requested from the manager. The
        // maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track info is being
        // restored. A non-expandable playlist is built synchronously from the resource arrays and
        // shown at once.
        if (!Audio267922_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267922_track_types, R.array.Audio267922_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliseconds = (!showingTrackInfo && !isShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
                loadPlaylistFile(maxAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander loaded = expander
                        .fromResources(this,
                                R.array.Audio267922_track_files,
                                R.array.Audio267922_track_titles,
                                R.array.Audio267922_track_descriptions,
                                R.array.Audio267922_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = this.getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio267922_track_types, R.array.Audio267922_track_files);
            }
            if (Audio267922_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys control music volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.attach(this, layout);

        Display display = ((android.view.WindowManager)this.
                getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colours from the toolbar theme.
        // onToolbarSwatchReady may apply them again later.
        applyThemeColors(-1);
    } // onCreate()

    /**
     * The share item is forced onto the toolbar, or removed when showShareAction is off. The
     * refresh item is kept only when needRefreshAction is set, and an animation requested before
     * the menu existed starts now. false asks the base class to leave out its Go To Top item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false /* no Go To Top item */);
    }

    /**
     * Cancels a metadata fetch still in flight and drops the service reference after super has
     * run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * The storage permission passed to requestPermissions in both request paths.
     */
    private final static String[] REQUIRED_PERMISSIONS = {
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Stores the request, then checks the storage permission. If it is missing, either a rationale
     * dialog leads to the request or the request is made at once; the outcome arrives in
     * onRequestPermissionsResult. If it is granted, the sound is set now and the pending fields
     * are cleared. Example: an alarm request for track 4 with the permission granted calls
     * setItemAsSound(4, TYPE_ALARM).
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int resourceId) {
        pendingRequestCode = requestCode;
        pendingSoundType = resourceId;
        final int selfPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (selfPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, so the result comes
                                        // back with the same code that chose the sound type.
                                        ActivityCompat.requestPermissions(Audio267922.this, REQUIRED_PERMISSIONS, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio267922.this, REQUIRED_PERMISSIONS, requestCode);
            }
        } else {
            switch (requestCode) {
                case FILE_SAVE_PERMISSION_REQUEST:
                    setItemAsSound(resourceId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_NOTIFICATION_PERMISSION_REQUEST:
                    setItemAsSound(resourceId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_ALARM_PERMISSION_REQUEST:
                    setItemAsSound(resourceId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Handles the options menu. The share text comes from the service's now-playing text, with the
     * URI appended for web links, when the service has a track. Otherwise it is built from the
     * local current item, and if it is still empty it names the app. Unhandled items, and the
     * shuffle items which leave handled false, are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.share:
                {
                    String trackTitle = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            trackTitle = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isWebLink()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += audioItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    String body = trackTitle;
                    if (body.length() == 0) {
                        body = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                    }

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(sendIntent);
                }
                break;
            // The list position is saved first so the refreshed list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
            }
        // Make sure we always call the overridden method.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row, playback state and current index every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Requires mounted external storage. It rejects live streams, and ringtones on devices without
     * telephony, with a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setItemAsSound(final int itemIndex, final int soundType) {
        final String mounted = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mounted)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!isVoiceCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // Pass the item to the service.
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(RINGTONE_TYPE, soundType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The item id holds the playlist index set in onCreateTrackContextMenu. -1 is treated as having
     * no index and goes to super. Unhandled groups also fall through to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int index = menuItem.getItemId();
        if (index != -1) {
            switch(menuItem.getGroupId()) {
                // Only records the item and shows the progress dialog. onPrepareDialog for that
                // dialog starts the actual fetch.
                case ContextMenuType.TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            gettingTrackItem = item;
                            showDialog(TRACK_INFO_GATHERING_DIALOG);
                        }
                    }
                    break;
                }
                // Without write-settings access, that screen is requested first. The request code
                // picks the sound type and the index picks the track once both steps succeed.
                case ContextMenuType.RINGTONE:
                    if (allowRingtone) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(FILE_SAVE_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsAndSet(FILE_SAVE_PERMISSION_REQUEST, index);
                        }
                    }
                    break;
                case ContextMenuType.NOTIFICATION_SOUND: {
                    if (allowNotificationSound) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(FILE_NOTIFICATION_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsAndSet(FILE_NOTIFICATION_PERMISSION_REQUEST, index);
                        }
                    }
                } break;
                case ContextMenuType.ALARM_SOUND: {
                    if (allowAlarmSound) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(FILE_ALARM_PERMISSION_REQUEST, index);
                        } else {
                            requestWriteSettingsAndSet(FILE_ALARM_PERMISSION_REQUEST, index);
                        }
                    }
                } break;
                case ContextMenuType.SHARE: {
                    if (allowShare) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String textToSend = buildNowPlayingText(selectedItem);

                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, AppInfo.getAppName(Audio267922.this,
                                            themeResId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case ContextMenuType.PLAY_TOP:
                {
                    this.playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ContextMenuType.PLAY: {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // A bound cache service gets the download directly. Otherwise an intent starts the
                // service with the URI. The last enqueueDownload argument and EXTRA_AUTOPLAY are
                // true here and false for DOWNLOAD_ONLY.
                case ContextMenuType.DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {
                            // Streams aren't cached.
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, true);
                                } else {
                                    final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    // Pass the item to the service.
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);

                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                } break;
                case ContextMenuType.DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable()) {
                            // Streams aren't cached.
                            if (!item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item.uri, false, false);
                                } else {
                                    final Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    // Pass the item to the service.
                                    intent.putExtra(EXTRA_FROM_URI, item.uri);
                                    intent.putExtra(EXTRA_AUTOPLAY, false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                } break;
                // For the service's current track of our playlist, playback seeks to 0 and the
                // cache priority is set to 0. For any other track only the priority changes, and
                // only when the cache service is bound. The list is redrawn only if one of these
                // happened.
                case ContextMenuType.MOVE_TOP: {
                    if (audioService != null && playlist != null) {
                        boolean handledRow = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(index), 0);
                            }
                            handledRow = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(index), 0);
                                handledRow = true;
                            }
                        }
                        if (handledRow) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                // Stop and pause act only on the current track of our playlist inside the service;
                // autoplay is disabled first.
                case ContextMenuType.STOP_TOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case ContextMenuType.PAUSE_TOP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                // A bound cache service deletes directly; otherwise a DELETE intent starts the
                // service.
                case ContextMenuType.DELETE_FILE: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                final Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                // Pass the item to the service.
                                intent.putExtra(EXTRA_FROM_URI, item.uri);

                                startService(intent);
                            }
                        }
                    }
                } break;
                // Cancelling needs the bound cache service; there is no intent path here.
                case ContextMenuType.CANCEL_DOWNLOAD: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                } break;
                default:
                handled = false;
                break;
            }
        }
        else {
            handled = false;
        }

        // Make sure we always call the overridden method.
        return handled || super.onContextItemSelected(menuItem);
    }

    /**
     * Stores the pending request and asks the user. OK opens the system write-settings screen for
     * this package with CHANGE_SYSTEM_SETTINGS_REQUEST, and onActivityResult continues from there.
     * Cancel or back clears the pending fields.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int resourceId) {
        this.pendingRequestCode = requestCode;
        this.pendingSoundType = resourceId;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeSettingsIntent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                        startActivityForResult(changeSettingsIntent,
                                CHANGE_SYSTEM_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio267922.this.pendingRequestCode = -1;
                Audio267922.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * Checks the submenu entries from the stored modes each time the menu is shown; an unknown
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Initialise the state of the shuffle list item based on the shared preference.
        MenuItem shuffleCheckItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleCheckItem != null) {
            SubMenu menuItem = shuffleCheckItem.getSubMenu();
            if (menuItem != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final MenuItem playlistCheckedItem = menuItem.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (playlistCheckedItem != null) {
                    playlistCheckedItem.setChecked(true);
                }
            }
        }

        // Initialise the state of the repeat list item based on the shared preference.
        MenuItem repeatCheckItem = menu.findItem(R.id.repeat_mode);
        if (repeatCheckItem != null) {
            SubMenu menuItem = repeatCheckItem.getSubMenu();
            if (menuItem != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = 0;
                switch(repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem playlistCheckedItem = menuItem.findItem(id);
                if (playlistCheckedItem != null) {
                    playlistCheckedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action))
            {
            }
            else if (RINGTONE_ERROR.equals(action))
            {
            }
        }
    }

    /**
     * False without a cache service or with a null or empty URI; otherwise it reports whether the
     * file at the service's path exists.
     */
    private boolean cachedFileExists(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles cache entries with the playlist and with the service on a background thread. The
     * activity reference must be set before execute. It returns whether any entry changed, so
     * onPostExecute knows to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio267922 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean viewNeedsUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both switches come from CachePrefs: file verification and automatic queueing of
                // the next download.
                boolean verifyCachedFiles = CachePrefs.isEnabled();
                boolean queueNextItem = CachePrefs.isAutoDownloadEnabled();
                Playlist playlist = activity.playlist;
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    // forCurrentTrack is true when the service holds our playlist. When it is
                    // false, AudioItem.empty() is the item each track is compared against.
                    final boolean forCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = (forCurrentTrack ? audioService.getCurrentItem() : AudioItem.empty());
                    final int playListSize = playlist.size();
                    for (int track = 0; track < playListSize && !isCancelled(); track++) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentForService = item.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // With verification on, a completed entry whose file is missing on
                                // disk is marked incomplete.
                                if (cacheItem.completed && !(verifyCachedFiles && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setCompleted(uri, false);
                                    viewNeedsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries for downloadable
                                // non-stream items are enqueued again.
                                if (queueNextItem && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!forCurrentTrack || !isCurrentForService)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    viewNeedsUpdate = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service; a stopped service leaves its status as it is.
                            if (forCurrentTrack && isCurrentForService) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        viewNeedsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        viewNeedsUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    viewNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the completion check runs.
                    final int itemCount = playlist.size();
                    for (int track = 0; track < itemCount && !isCancelled(); track++) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).completed
                                    && !(verifyCachedFiles && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setCompleted(uri, false);
                                viewNeedsUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(viewNeedsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * After returning to the screen, an expandable playlist follows the manager's status: EXPANDED
     * triggers a new expansion and SAVED reloads the file with a 24-hour maximum age. Ads are
     * refreshed in both cases.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio267922_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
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

    /**
     * The scroll offset is read from the live dialog view only while track info is showing;
     * otherwise the field keeps its last value.
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the player service unless it is bound or binding, and binds the
     * cache service, recording bindService's return value. Each receiver is registered only if it
     * was not registered already. Finally the seek bar is synchronised.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        boolean startService = !serviceBound && !serviceBinding;
        if (startService) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBarState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache sync and
     * unbinds both services. It stops blinking with the time left visible, unregisters all three
     * receivers and drops the view references that need looking up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio267922_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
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
        if (blinker != null) {
            blinker.stop();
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

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Publishes a new playlist carrying this activity's key, source, modes and owner through the
     * manager's static field before starting the EXPAND action. The intent carries the resource
     * arrays, the file name and a save-after-expanding flag. Completion arrives as
     * BROADCAST_PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio267922_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();

        Audio267922_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267922_track_files);
        expandPlaylistIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267922_track_titles);
        expandPlaylistIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267922_track_descriptions);
        expandPlaylistIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267922_track_types);
        expandPlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist to save is published through the static field before the SAVE action is
     * started.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.SAVE", null,
                this, Audio267922_PlaylistManager.class);
        savePlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio267922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * pendingSoundType holds the track index chosen in the context menu. An empty grantResults
     * array, which Android returns when the request is interrupted, is treated as a denial. The
     * pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String permissions[], final int[] grantResults)
    {
        switch (requestCode)
        {
            case FILE_SAVE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case FILE_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case FILE_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager for the saved playlist no older than the given age. It answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylistFile(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267922.PlaylistManager.action.LOAD", null,
                this, Audio267922_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadPlaylistIntent);
    }

    /**
     * Brings a freshly loaded playlist in line with the one the service is playing.
     */
    private void syncWithService(final Playlist newPlaylist) {
        // When the service holds a list that is neither our current one nor the same as the new
        // one, this returns before setPlaylist, so the service keeps playing its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Set the current track to the current service track.
                    int serviceListIndex = serviceList.getCurrentIndex();
                    if (serviceListIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceListIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceListIndex = newPlaylist.indexOf(audioItem);
                            if (serviceListIndex == -1) {
                                serviceListIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            serviceListIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceListIndex)) {
                        newPlaylist.setCurrentIndex(serviceListIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service list matched or was absent; the new list becomes the
            // service's playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * isSync is computed before playlist is replaced. It is true only when the service exists and
     * has no playlist or one that isSameAs ours, so the setPlaylist calls under isSync always have
     * a non-null service. LOADED and EXPANDED both adopt the manager's playlist with the stored
     * modes and sync it with the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSync = true;
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist originalPlaylist = Audio267922_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The loaded list is saved again at once, which renews the file's timestamp
                    // for the next age check.
                    savePlaylistFile(); // update timestamp

                    if (isSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();

                    // A paused track of our playlist resumes the blinking time after the reload.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A missing or rejected saved playlist leads to a fresh expansion.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    isSync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist originalPlaylist = Audio267922_PlaylistManager.getCurrentPlaylist();
                if (originalPlaylist != null) {
                    playlist = originalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateModeIcons();

                    if (isSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status must be an exact PlaylistStatus name; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode)
                    {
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

    /**
     * A seed of -1 takes the accent from the toolbar theme's primary text colour; any other seed
     * is used as given. The tint is the theme's secondary text colour derived from the accent, or
     * the accent itself when no toolbar theme is set. Play, pause, prev, next, the title and both
     * times use the accent; the shuffle and repeat icons use the tint.
     */
    private void applyThemeColors(int seedColor) {
        int styleId = 0;
        if (seedColor == -1) {
            styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }
        else {
            accentColor = seedColor;
        }
        tintColor = accentColor;
        styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, styleId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls background unchanged. The text colour becomes the seed,
     * so -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            final LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0. With a playlist it
     * also stores the playback state name and the current index in the activity's private
     * preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Refreshes the user interface after the playlist has changed.
     */
    private void refreshPlaylistView() {
        // The adapter is created on first use and given the new playlist afterwards. The list then
        // scrolls to the saved row and may start a pending expansion.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267922));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int value = prefs.getInt(LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(value);
                }
            }
            if (expandPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // The first track starts only if the service is stopped, or paused on a different
                // list; otherwise the playback already running is kept.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                expandPending = false;
            }
        }
    }

    /**
     * The stored name wins, with SEQUENTIAL as the default. valueOf either returns a constant or
     * throws, so the fallback to the playlist, the service or SEQUENTIAL is reached only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Moves the local cursor and looks up the item through the adapter; nothing is played without
     * an adapter, a matching item or a service. The service then gets our playlist and a play
     * intent with the index. trackTitleView is nulled so updateSeekBarState fills the title from
     * the service. If the service is not bound, the same intent is used to bind it.
     */
    private void playTrack(final int newIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(newIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(newIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent actionPlayIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            actionPlayIntent.putExtra(EXTRA_TRACK_INDEX, newIndex);
            startService(actionPlayIntent);
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(actionPlayIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBarState();
            }
        }
    } // end playTrack().

    /**
     * Same resolution as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(AUDIO_ACTIVITY,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Builds the share text from the title, followed by whichever of artist, album and year exist
     * in parentheses, plus the URI for web links. Example: title "Song", artist "A", album "B"
     * gives "Song (A, B)". Without a title the URI alone is used. The result always passes through
     * the listening_to format, even when the name is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null && trackYear.length() > 0);

                // Don't show metadata in parentheses unless we have something.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";

                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }
                if (item.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                trackName = trackTitle;
            } else {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    trackName = item.uri;
                } else {
                    trackName = "";
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitleText(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(final String text)
    {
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

    /**
     * Re-finds the seek bar on each call. It is enabled only when the service holds our playlist.
     * The maximum comes from the service duration and a -1 position or duration shows 0:00. A
     * playing track schedules progressUpdater, and user drags seek the service only if the list is
     * still ours.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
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
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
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
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The request is ANDed with isPlayingOurPlaylist, so another list's playback never shows pause
     * here. Exactly one of play and pause is left visible.
     */
    private void updatePlayPauseVisibility(boolean showPause) {
        showPause = showPause && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True when there is no telephony manager or its phone type is not NONE, so only devices
     * reporting no phone are excluded.
     */
    private boolean isVoiceCapable() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return !(telephonyService != null && telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item does not exist yet, progressWhenReady is set so onCreateOptionsMenu
     * starts the animation later.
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
     * Below API 23 (M) no special permission exists, so the answer is always true there.
     */
    private boolean canWriteSystemSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Called when a metadata fetch finishes. It clears the fetch state at once and builds the
     * dialog content in a runnable posted to the handler. An empty result, compared by identity
     * with TrackResult.empty(), gives only the item title. Otherwise the song title follows two
     * line separators and the stream status lines are filled in. Artist, album and year are
     * cleared and the scroll resets to the top.
     */
    void showTrackInfo(final AudioItem currentTrackItem, final TrackResult loadResult)
    {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_GATHERING_DIALOG);

                    final String newline = System.getProperty("line.separator");
                    if (loadResult == null || loadResult == TrackResult.empty()) {
                        trackInfoTitle = currentTrackItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = currentTrackItem.title + newline + newline + loadResult.getSongTitle();
                        }
                        else {
                            trackInfoTitle = currentTrackItem.title;
                        }
                        trackInfoShoutcast =
                                (loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, loadResult.bitrate)
                        ;
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio267922.this.showDialog(TRACK_INFO_DIALOG);
                    differsFromLastHtml(currentTrackItem.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; null never counts as different.
     */
    private boolean differsFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills the dialog from the stored fields. Each section's heading, line and text are
        // hidden together when the value is empty. An empty title shows the "no title" string.
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        v.setText(trackInfoTitle);
                    }
                    else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it happens after layout, when the
                            // description's height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFO_GATHERING_DIALOG) {
            // Starts the fetch that matches the item. A live stream uses MetadataFetchTask unless
            // its URI equals lastBadHtml, in which case an empty result is shown. An asset uses
            // AssetInfoTask on a descriptor from the app's assets; other items use
            // RemoteMetadataTask.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // don't re-download info on screen rotation.
                    if (differsFromLastHtml(item.uri)) {
                        gettingTrackItem = item;
                        StreamCallback callback = new StreamCallback(Audio267922.this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(Audio267922.this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        try {
                            String path = item.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(Audio267922.this, item));
                            }
                        }
                    } else {
                        final RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, for example after the state was cleared, so a runnable is
                // posted in place of a task.
                if (handler != null) {
                    handler.post(new NoTrackRunnable(Audio267922.this));
                }
            }
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument. Dismissing
     * with back calls cancelListener.
     */
    private void showChoiceDialog(final String message,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    } // showChoiceDialog

    /**
     * The gathering dialog is an indeterminate progress dialog. Cancelling it cancels the task and
     * removes the dialog, so it is built afresh next time. The info dialog keeps its inflated view
     * in trackInfoView for onPrepareDialog and for saving the scroll. OK and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogIndex)
    {
        Dialog dialog = null;
        switch (dialogIndex) {
            case TRACK_INFO_GATHERING_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio267922.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(TRACK_INFO_GATHERING_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;
                break;
            default:
                dialog = super.onCreateDialog(dialogIndex);
                break;
        }
        return dialog;
    }
}
