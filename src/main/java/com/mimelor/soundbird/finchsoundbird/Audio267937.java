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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * row-click and row-context-menu listener. PlaylistAdapter therefore calls back into onItemClick
 * and onCreateTrackContextMenu, and both act on the same playlist field the adapter was given.
 */
public class Audio267937 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean logEnabled = true;

    /**
     * A value of -1 means not yet set; onCreate fills it on first creation. It is later passed to
     * AppInfo.getAppName when the share text falls back to an app-name message.
     */
    int themeColor = -1;
    /**
     * Icon color taken from the toolbar swatch; onToolbarSwatchReady stores it and paints it as
     * the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Content view of the track info dialog. It is inflated once in onCreateDialog and filled each
     * time in onPrepareDialog, and onSaveInstanceState reads the dialog's scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across recreation, reapplied by a
     * posted scroll in onPrepareDialog, and reset to 0 by showTrackInfo for every newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * The six track info strings feed the sections of the info dialog; a null or empty one hides
     * that section's heading, divider line and text. All six go into the instance state bundle and
     * come back in onCreate.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata lookup has been requested or is running. When it is non-null at save
     * time it is stored as a parcelable, so after recreation the flow knows a lookup was mid-way.
     * The cancel listener, showTrackInfo, a failed asset open and onDestroy clear it.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo and a failed asset open set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by hasNewErrorHtml: when the URL equals this value the
     * network query is skipped and empty info is shown. It is saved and restored through the
     * instance state bundle.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resources mark the list as one the playlist manager must expand rather
     * than one built directly. It decides whether onStop saves the list and whether onRestart
     * resyncs with the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter run or playback service connection starts row 0 and then
     * clears it; onCreate sets it to false.
     */
    private boolean autoExpandPending;

    private boolean retainingInstance;

    /**
     * The track list and its linear layout manager. saveListState stores the first fully visible
     * row through the manager, and refreshAdapter scrolls back to it when a list is attached.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item of the options menu, or null before the menu exists or when the refresh entry
     * was removed; startRefreshProgress and stopRefreshProgress expand and collapse its action
     * view.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that came before refreshItem existed.
     * onCreateOptionsMenu replays it once the item is found, and it is also carried through the
     * saved state.
     */
    private boolean refreshProgressStarted;
    /**
     * Whether the options menu keeps its refresh entry; onCreate sets it for expandable lists and
     * onCreateOptionsMenu removes the entry when it is false.
     */
    private boolean refreshActionNeeded;

    /**
     * True while the filled info dialog is meant to be on screen. Its OK button and its cancel
     * clear it, and it is saved so a recreated activity refills the dialog and loads a stored
     * playlist of any age.
     */
    boolean showingTrackInfo;

    /**
     * Last text put in the title view by setTrackTitle. It is saved across recreation, and the
     * Stopped and now-playing handlers compare it with the no-track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * The list the adapter shows. It may be replaced by the service's own instance when the
     * service connects, or by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Bound playback service, set in onServiceConnected and dropped in onDestroy; most controls
     * and menu actions do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Bound cache service, set by cacheConnection. Several menu actions call it directly when it
     * is set and fall back to starting the service with an intent when it is not.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each of the three receivers is created and registered in onStart only when its field is
     * null, and onStop unregisters it and sets the field back to null, so none is registered twice
     * at once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reconciliation task started each time the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheStateTask cacheStateTask;
    private CacheHolder cacheRequest;

    /**
     * Looked up again on every updateSeekBar run and set to null in onStop; the progress runnable
     * and the position broadcast skip their work while it is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Found lazily by setTrackTitle. Setting it to null, as onStop and playTrackAt do, makes the
     * next updateSeekBar run refill the title from the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Only one of the play and pause buttons is visible at a time; updatePlayPauseButtons swaps
     * their visibility, and both are looked up lazily if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Context menu group and row of a set-as request that is waiting on a permission step; -1 in
     * both means none is pending. Every ending of the permission flow, whether granted, denied or
     * cancelled, resets both to -1.
     */
    private int pendingTrackType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which sets the new text on it and shows it again rather
     * than creating a toast per message.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive controls. Both start at the same value and are recomputed by
     * applyThemeColors from the toolbar theme or from a swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Switches for the row context menu entries and the share action; each starts true and nothing
     * in this class assigns them again.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blink tick; a tick shows the elapsed-time label when it is true and hides
     * the label when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false and onStop unbinds when either is true, so
     * each bind is matched by one unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Set from bindService's return value in onStart and again by the connection callback; cleared
     * on unbind in onStop or on disconnect.
     */
    private boolean cacheBound;

    /**
     * One day in milliseconds: 86400 seconds times 1000 gives 86,400,000, which fits in an int
     * before widening to long. It is sent to the playlist manager as the age limit of a stored
     * playlist.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400 * 1000;
    /**
     * Ids for the two managed dialogs: the filled info dialog and the indeterminate progress
     * dialog shown while metadata is fetched.
     */
    private static final int SHOW_TRACK_TITLE = 2;
    private static final int GETTING_TRACK_INFO = 3;

    /**
     * Set-as kinds sent to SetRingtoneService in the RINGTONE_TYPE extra and mapped to labels by
     * getTypeLabel, which throws for any other value.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 4;

    /**
     * Menu group ids of the row context menu; onContextItemSelected dispatches on them. The first
     * three also serve as permission request codes, so onRequestPermissionsResult can tell which
     * set-as kind the storage request was for.
     */
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_GROUP = 2;
    private static final int CONTEXT_ALARM_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_TRACK_INFO_GROUP = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CONTEXT_DOWNLOAD_GROUP = 12;
    private static final int CONTEXT_DELETE_DOWNLOAD_GROUP = 13;
    private static final int CONTEXT_PLAY_GROUP = 14;
    private static final int CONTEXT_STREAM_GROUP = 15;
    private static final int CONTEXT_OFFLINE_PAUSE_GROUP = 16;
    private static final int CONTEXT_OFFLINE_STOP_GROUP = 17;
    private static final int CONTEXT_OFFLINE_SEEK_GROUP = 18;
    private static final int CONTEXT_OFFLINE_DELETE_GROUP = 19;

    /**
     * Shared preferences file holding the shuffle and repeat mode names under the two keys below;
     * getShuffleMode and getRepeatMode read them and the setters commit them.
     */
    private static final String PREFS_FILENAME = "com.mimelor.soundbird.finchsoundbird.AudioActivity";
    /**
     * File name handed to the playlist manager for load, save and expand requests.
     */
    private static final String PLAYLIST_FILENAME = "Audio267937_playlist.json";

    /**
     * File name handed to switchCache when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio267937_cache.dat";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * set-as request when it returns with this code.
     */
    private static final int CONFIRM_WRITE_SETTINGS_ACTION = 50;

    /**
     * Keys for the dialog, title and refresh state written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * One static checker serves every instance; isParentReachable asks it about this activity with
     * the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio267937_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service as
     * intents. Previous and next go to the service only when it is playing this list; otherwise
     * they just move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF
     * to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // The service is handed this list before the play intent so play starts from this
                // list's current row; with no list, row 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // The action string and target class both come from the bound service itself, so
                // the intent is delivered to that same service.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays another list or none, previous and next change only which row
            // is current here; no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                // Rebinding every row redraws them against the new current index.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
         } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a click from such a mode turns
            // shuffle off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each click moves one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
            // ALL_TRACKS becomes OFF, with a toast naming the new mode.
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each item's id is the row position set in onCreateTrackContextMenu, so row 0 arrives as id 0.
        // Items with id -1 go straight to the superclass.
        int menuItemId = item.getItemId();
        // The item id carries the row and the group id the action. Every group handled here
        // returns true even when its guard skips the work, so only an unknown group reaches the
        // superclass.
        if (menuItemId != -1) {
            AudioItem selectedAudioItem;
            int positionClicked = menuItemId;
            int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                case CONTEXT_RINGTONE_GROUP:
                    if (contextRingtoneEnabled) {
                        // Ringtone, notification and alarm first need permission to write system
                        // settings. Without it, requestWriteSettingsPermission stores the request
                        // and shows a confirm dialog, and the flow continues from
                        // onActivityResult.
                        if (canWriteSettings()) {
                            startSetAsWithPermission(CONTEXT_RINGTONE_GROUP, positionClicked);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_RINGTONE_GROUP, positionClicked);
                        }
                    }
                    return true;
                case CONTEXT_NOTIFICATION_GROUP:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            startSetAsWithPermission(CONTEXT_NOTIFICATION_GROUP, positionClicked);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_NOTIFICATION_GROUP, positionClicked);
                        }
                    }
                    return true;
                case CONTEXT_ALARM_GROUP:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            startSetAsWithPermission(CONTEXT_ALARM_GROUP, positionClicked);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_ALARM_GROUP, positionClicked);
                        }
                    }
                    return true;
                case CONTEXT_SHARE_GROUP:
                    if (contextShareEnabled) {
                        // The shared text comes from buildNowPlayingText; with no list or no item
                        // at that row a toast is shown and no share intent is started.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            selectedAudioItem = playlist.getItem(positionClicked);
                            if (selectedAudioItem != null) {
                                String shareText = buildNowPlayingText(selectedAudioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                case CONTEXT_TRACK_INFO_GROUP:
                    // The chosen item is parked in pendingTrack and the progress dialog is shown;
                    // onPrepareDialog for that dialog picks it up and starts the lookup.
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(positionClicked);
                        if (selectedAudioItem != null) {
                            selectedAudioItem.type.isLiveStream();
                            pendingTrack = selectedAudioItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                // Play and stream entries both just start the row through playTrackAt.
                case CONTEXT_PLAY_GROUP:
                    playTrackAt(positionClicked);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_STREAM_GROUP:
                    playTrackAt(positionClicked);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(positionClicked);
                        // Only downloadable items that are not live streams are queued. With the
                        // cache service bound the call is direct; otherwise a DOWNLOAD intent
                        // carrying the URI starts the service. This group and download-and-play
                        // differ only in the last enqueueDownload argument and the AUTOPLAY extra.
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedAudioItem.uri, false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", selectedAudioItem.uri);
                                downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                case CONTEXT_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(positionClicked);
                        if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedAudioItem.uri, false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", selectedAudioItem.uri);
                                downloadIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case CONTEXT_DELETE_DOWNLOAD_GROUP:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback, so nothing happens while it is unbound.
                    if (playlist != null && audioCacheService != null) {
                        selectedAudioItem = playlist.getItem(positionClicked);
                        if (selectedAudioItem != null) {
                            audioCacheService.cancelDownload(selectedAudioItem.uri);
                        }
                    }
                    return true;
                case CONTEXT_OFFLINE_PAUSE_GROUP:
                    // Acts only when the service plays this same list and the row is its current
                    // one; autoplay is switched off before the pause intent is sent.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(positionClicked)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                case CONTEXT_OFFLINE_STOP_GROUP:
                    // Same guard as pause: only the row the service is currently playing from this
                    // list can be stopped from its menu.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(positionClicked)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                // When the row is the one playing, playback is rewound to 0; in either case the
                // row's cache priority is set to 0 when the cache service is bound. The rows are
                // redrawn only if one of these happened.
                case CONTEXT_OFFLINE_SEEK_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(positionClicked)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getUri(positionClicked), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPriority(playlist.getUri(positionClicked), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case CONTEXT_OFFLINE_DELETE_GROUP:
                    // Deleting a cached copy goes straight to the cache service when bound and
                    // otherwise through a DELETE intent carrying the item's URI.
                    if (playlist != null) {
                        selectedAudioItem = playlist.getItem(positionClicked);
                        if (selectedAudioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedAudioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE",
                                                         null, getApplicationContext(),
                                                         AudioCacheService.class);
                                cacheIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI",
                                        selectedAudioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    return true;
            }
            // An unknown group falls through to the superclass.
            return super.onContextItemSelected(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, restores dialog and refresh state, then obtains the playlist one of
     * three ways: a load request to the manager for expandable lists, an immediate build from
     * resources otherwise, or, when the manager is already loading, only restoring the flags and
     * showing progress if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267937_activity_title);

        // The controls layout replaces the stub. With setInflatedId(NO_ID) the inflated root keeps
        // the id from its own layout instead of receiving a new one.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if still null, so a reference found earlier is reused.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list itself, which setHasFixedSize declares.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoPending = false;
        // This block runs only on recreation. trackInfoPending records whether the info flow was
        // mid-way so the playlist load below accepts a stored list of any age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastErrorHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The restored title goes back into the title view straight away instead of waiting
            // for a broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressStarted = savedInstanceState.getBoolean(START_PROGRESS_PENDING_KEY);
            refreshActionNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        autoExpandPending = false;
        // While the manager is already loading, no second load request is sent; the broadcast that
        // ends the running load fills the list.
        if (!Audio267937_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267937_track_types,
                                                    R.array.Audio267937_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh entry in the options menu.
                refreshActionNeeded = true;
                // a stored playlist of any age will do while track info is on screen
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, takes the stored shuffle and repeat modes, and is handed to the adapter
                // at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio267937/playlist_750575_672437_267937";
                builder = builder.fromResources(this, R.array.Audio267937_track_files,
                                                      R.array.Audio267937_track_titles,
                                                      R.array.Audio267937_track_descriptions,
                                                      R.array.Audio267937_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start during a load the flags come from the resources; on recreation the
            // values read from the bundle above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267937_track_types,
                                                        R.array.Audio267937_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            if (Audio267937_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors derive both tints from the toolbar theme; a swatch
        // color can replace them later in onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog refills it every time it is shown. Closing
     * the info dialog by OK or by cancel clears showingTrackInfo so it is not brought back after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case SHOW_TRACK_TITLE:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
                    .create();
                break;
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup, forgets the pending track and
                // removes the dialog so the next request builds a fresh one. With no task running,
                // the cancel leaves that state alone.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                       if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(GETTING_TRACK_INFO);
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
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * entry only when refreshActionNeeded is set. A refresh progress request made before the menu
     * existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressStarted) {
                startRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished lookup, forgets the pending track and drops the service reference; the
     * services were already unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Items that set handled return true here; anything not matched, or left with handled false,
     * is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch(itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                         .show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before re-expansion so refreshAdapter can return
                // to it when the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Prefers the service's now-playing text, appending the URI when the current item is a
            // web link; otherwise uses the local current item; otherwise falls back to an app-name
            // message. Example: a web link titled "Song" gives the listening_to text for "Song", a
            // space, then the URI.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle entries change the mode without a toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat entries act only while a local list exists.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The stop entry counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                             this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        handled = handled || super.onOptionsItemSelected(item);
        return handled;
    }

    /**
     * The first visible row and playback cursor are written on every pause, so refreshAdapter can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section appears only when its string is non-empty, and the title
     * falls back to a no-title string. For the progress dialog, the metadata lookup for
     * pendingTrack starts here.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case SHOW_TRACK_TITLE:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText((trackInfoTitle));
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                     if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted to the view's queue so it runs after the
                            // current pass, once the new description text is in place.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO:
                // The lookup depends on the item kind. Live streams are queried by URL unless that
                // URL already came back empty. Assets are opened from the playlist folder.
                // Everything else goes through RemoteMetadataTask. trackInfoTask is kept so the
                // dialog's cancel can stop it.
                final AudioItem item = pendingTrack;
                // With no pending track, a TrackInfoErrorRunnable is posted instead of starting
                // any lookup.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewErrorHtml(item.uri)) {
                            pendingTrack = item;
                            TrackInfoTask.Callback callback = new MetadataCallback(this, item);
                            MetadataFetchTask streamTask = new MetadataFetchTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    }
                    else {
                        pendingTrack = item;
                        AssetInfoCallback callback = new TrackInfoHandler(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask metadataTask = new AssetInfoTask(callback);
                            trackInfoTask = metadataTask;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // The folder prefixes the asset name: folder "tracks" with file
                                // "a.mp3" gives "tracks/a.mp3", and a null or empty folder gives
                                // "a.mp3". A playlist that is still loading gives no folder.
                                String assetPath = folderName != null && !"".equals(folderName)
                                        ? folderName + "/" + fileName : fileName;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * True only for a non-null URL that differs from lastErrorHtml. A null URL gives false, so
     * that stream is not queried and empty info is shown; a URL equal to lastErrorHtml also gives
     * false.
     */
    private boolean hasNewErrorHtml(String url) {
        return (url != null && !url.equals(lastErrorHtml));
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * opens; anything other than SEQUENTIAL checks the shuffle-on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode modeValue = getShuffleMode();
                final int modeNo = (modeValue == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(modeNo);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatModeValue = getRepeatMode();
                int modeNo = R.id.repeat_mode_off;
                switch (repeatModeValue) {
                    case OFF:
                        modeNo = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeNo = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeNo = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem2 = repeatSubMenu.findItem(modeNo);
                if (repeatModeItem2 != null) {
                    repeatModeItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the context menu groups. A grant in the first result runs setItemAs on the
     * stored row; an empty result array counts as denied. Every outcome clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_RINGTONE_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, RINGTONE_TYPE);
                }
                break;
            case CONTEXT_NOTIFICATION_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, NOTIFICATION_TYPE);
                }
                break;
            case CONTEXT_ALARM_GROUP:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingTrackIndex, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingTrackType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background, an expandable list refreshes the ad and resyncs with the
     * manager's last status: EXPANDED re-expands, SAVED reloads when the stored list is older than
     * a day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio267937_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_MAX_AGE_MILLISECS);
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
        // The flag is set whenever a configuration-change instance is retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrack is stored only when set, so a missing key reads back as null in onCreate. The
     * scroll offset is read live from the dialog only while it is showing; otherwise the key is
     * absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML_KEY, lastErrorHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_PENDING_KEY, refreshProgressStarted);
        outState.putBoolean(REFRESH_ACTION_NEEDED_KEY, refreshActionNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player type, binds the playback and cache services unless already bound or
     * requested, registers each receiver once, and refreshes the seek bar from any service already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action and player type ride on the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's result is stored at once, so a failed bind leaves cacheBound false and
            // is tried again on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The receiver listens for the service's state, now-playing text, position, track and
            // error broadcasts.
            IntentFilter audioFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // The playlist manager reports loaded, not loaded, saved, expanded and error outcomes
            // through these actions.
            IntentFilter playlistFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the bar from a service connected before this start; on a first start
        // audioService is still null and the bar is disabled until the connection arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels reconciliation,
     * unbinds both services, stops blinking with the label left visible, unregisters the
     * receivers, and drops views that later code looks up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio267937_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            // The playback connection is unbound whenever a bind was requested, even if
            // onServiceConnected never ran.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (blinker != null) {
            blinker.stop();
        }
        // The label is forced visible so a blink stopped mid-cycle does not leave it hidden.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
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
        // Setting these to null makes the next updateSeekBar look the bar up again and refill the
        // title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action view and clears any progress request waiting for the menu.
        stopRefreshProgress();
    }

    /**
     * A swatch color of -1 leaves the controls bar background unchanged. The title color is passed
     * on, where -1 means the tints come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int iconColor, int titleColor) {
        if (iconColor != -1) {
            toolbarColor = iconColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A negative position, such as a row no longer bound, is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu only for a valid row, and every entry gets the row index as its id.
     * Ringtone is offered only on devices with a phone radio. The remaining entries come from
     * TrackMenuEntries, which is told whether this row is the one the service is playing from this
     * list.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(CONTEXT_ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            TrackMenuEntries.add(menu, index, item, audioCacheService, audioService,
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && audioService.hasTrack());
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is given the new text and
     * shown.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by button id; dismissing the dialog
     * another way goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
               new AlertDialog.Builder(this)
                   .setMessage(message)
                   .setPositiveButton(android.R.string.ok, onClickListener)
                   .setNegativeButton(android.R.string.cancel, onClickListener)
                   .setOnCancelListener(onCancelListener)
                   .create()
                   .show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the pending request, then asks the user to confirm. OK opens the system
     * write-settings screen for this package with a request code that onActivityResult matches;
     * the negative button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingTrackType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                        startActivityForResult(intent, CONFIRM_WRITE_SETTINGS_ACTION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The result code is not consulted: the permission is checked again, and if it is granted
        // with a request still pending, the flow moves on to the storage permission step;
        // otherwise the pending pair is cleared.
        if (requestCode == CONFIRM_WRITE_SETTINGS_ACTION) {
            if (canWriteSettings()) {
                if (pendingTrackType != -1 && pendingTrackIndex != -1) {
                    startSetAsWithPermission(pendingTrackType, pendingTrackIndex);
                }
            } else {
                pendingTrackType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so this is true; from M on
     * it defers to Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWrite = true;
        } else {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as having a radio; otherwise any phone type other than
     * NONE does.
     */
    private boolean hasPhoneRadio() {
        boolean hasRadio;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasRadio = true;
        } else {
            hasRadio = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasRadio;
    }

    // type is the context menu group, which doubles as the permission request code
    private void startSetAsWithPermission(int type, int index) {
        pendingTrackType = type;
        pendingTrackIndex = index;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // With storage permission already granted, setItemAs runs at once and the pending pair is
        // cleared. Otherwise a rationale dialog or the system prompt is shown and the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingTrackType when OK is
                                // clicked, so the group stored at the start of this method is the
                                // one reported back.
                                ActivityCompat.requestPermissions(Audio267937.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingTrackType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingTrackType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case CONTEXT_RINGTONE_GROUP:
                    setItemAs(index, RINGTONE_TYPE);
                    break;
                case CONTEXT_NOTIFICATION_GROUP:
                    setItemAs(index, NOTIFICATION_TYPE);
                    break;
                case CONTEXT_ALARM_GROUP:
                    setItemAs(index, ALARM_TYPE);
                    break;
                default:
                    break;
            }
            pendingTrackType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Refuses with a toast naming the kind when external storage is not mounted or the item is a
     * live stream, and refuses ringtone on a device without a radio. Otherwise starts
     * SetRingtoneService with the item, the playlist folder and the kind.
     */
    private void setItemAs(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                           Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                   Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && (type == RINGTONE_TYPE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three set-as kinds map to a label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RINGTONE_TYPE:
                label = getString(R.string.ringtone);
                break;
            case NOTIFICATION_TYPE:
                label = getString(R.string.notification_sound);
                break;
            case ALARM_TYPE:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * The time label is looked up on first use and cached.
     */
    private void setTimeCurrent(String currentTimeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    /**
     * Lower-casing "Audio" and appending "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setTimeTotal(String totalTimeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTimeText);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only with a bound service, a local list, and the service's list judged the same as this
     * one.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A cached copy counts only when the cache service is bound, the URL is non-empty, and a file
     * exists at the path the service gives for that URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getFilePath(url)).exists();
    }

    /**
     * Creates the adapter on first use and afterwards just swaps its playlist, then scrolls to the
     * row stored under listIndex in the activity's preferences, or row 0 when none is stored.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio267937));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int firstItem = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstItem);
                }
            }
            // Row 0 is started only when the service is stopped, or paused on another list, so a
            // list already playing or paused here is left alone.
            if (autoExpandPending && playlist != null && audioService != null) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                autoExpandPending = false;
            }
        }
    }

    /**
     * Enables the bar only while the service plays this list. It sets the maximum to the duration,
     * shows position and total (a -1 from the service shows 0:00), and schedules progressUpdater
     * one second later while playing. The touch listener seeks only for this list but updates the
     * label whenever a service is bound.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress((0));
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater re-posts itself only while the service is playing, so
                        // the chain ends once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause shows only when isPlaying is true and the service plays this list; otherwise play
     * shows. Example: the service playing another list with isPlaying true still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other value reset
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                                 R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable
     * with the active tint; OFF and any other value use the plain drawable with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to OFF when none is stored; the playlist, service and OFF
     * fallbacks are reached only if no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String repeatModeStr = prefs.getString(REPEAT_MODE_PREF, defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeStr = prefs.getString(PLAYLIST_MODE_PREF, defaultValue);
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
     * The local list is shuffled first. The service's list is shuffled separately only when it is
     * not hasSameOrder with the local one, so one shared list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle off only changes the mode on each list; neither list is reordered back.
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
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode name is committed synchronously so getShuffleMode reads the new value straight
        // away.
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service, the local list, the icon and the preferences in that order;
     * the service gets it even when it plays a different list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the age limit. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
     * starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.LOAD", null,
                                   this, Audio267937_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes a playlist built with only key, source, modes and owner through
     * setCurrentPlaylist, then sends the four resource array ids, the file name and
     * save-after-expanding. Refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio267937_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio267937/playlist_750575_672437_267937";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio267937_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267937_track_files);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267937_track_titles);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267937_track_descriptions);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267937_track_types);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The list travels through the static setCurrentPlaylist before the SAVE intent, which itself
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.action.SAVE", null,
                                   this, Audio267937_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio267937_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With -1 the active tint is the toolbar theme's primary text color, otherwise the given
     * color. The inactive tint starts equal to it and becomes the theme's secondary text color
     * when a toolbar theme exists. Transport icons and time labels get the active tint; shuffle
     * and repeat start inactive until their icons are updated.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Stores the first fully visible row, with 0 when there is none (reported as -1), plus the
     * playback state name and current index in the activity's private preferences; refreshAdapter
     * reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * The replay flag is cleared even when there is no menu item to collapse.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressStarted = false;
    }

    // hands the loaded playlist to the service, keeping the current track if the service already plays it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list is not the identical local list and is not judged the same as
        // the new one, the method returns without handing anything over. For a match, the
        // service's playing item is found in the new list and made current, and the service's
        // playback state is copied before the service takes the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when its item is the one the service is
                    // playing; otherwise the item is looked up in the new list, first as an item
                    // and then by URI, and a failed lookup leaves -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A result counts only when it is non-null and not the very instance TrackResult.empty()
     * returns; the comparison is by identity. The task and pending fields are cleared at once, and
     * all UI work is posted to the handler.
     */
    void showTrackInfo(AudioItem item, final TrackResult result) {
        final boolean result2 = result != null && result != TrackResult.empty();
        final AudioItem item2 = item;
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed on the handler's thread before the info
                    // dialog is filled and shown.
                    removeDialog(GETTING_TRACK_INFO);
                    String lineSep = System.getProperty("line.separator");
                    if (!result2) {
                        trackInfoTitle = item2.title;
                        trackInfoShoutcast = "";
                    } else {
                        String summary = result.getSongTitle();
                        // A non-empty song title is appended below the track title after two line
                        // separators. Example: track "Morning Mix" with song "Track 7" gives
                        // "Morning Mix", a blank line, then "Track 7".
                        if (summary.length() > 0) {
                            trackInfoTitle = item2.title
                                    + lineSep + lineSep
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item2.title;
                        }
                        // A non-zero online flag picks the online string; listener counts, peak,
                        // maximum and bitrate then follow, each on its own line.
                        trackInfoShoutcast = (result.online != 0) ? getString(R.string.metadata_status_online)
                                                                 : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_current_listeners,
                                                                  result.currentListeners,
                                                                  result.uniqueListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_peak_listeners,
                                                                  result.peakListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_max_listeners,
                                                                  result.maxListeners);
                        trackInfoShoutcast += lineSep + getString(R.string.metadata_bitrate,
                                                                  result.bitrate);
                    }
                    // Artist, album and year are cleared, so those sections are hidden; the
                    // description comes from the item and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item2.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_TITLE);
                    hasNewErrorHtml(item2.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise records the request so
     * onCreateOptionsMenu can replay it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressStarted = false;
        } else {
            refreshProgressStarted = true;
        }
    }

    /**
     * Builds the title with artist, album and year in parentheses, joined by comma and space, plus
     * the URI for web links; an item with no title gives its URI alone. The result is wrapped in
     * listening_to. Example: title "Dawn", artist "Artist A", year "1999" and no album give "Dawn
     * (Artist A, 1999)" before wrapping.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that row and the service is
     * bound, hands the service this list and sends a play intent for the row. The title view is
     * dropped so updateSeekBar refills it; if not yet bound, the same intent is used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this, audioService.getClass());
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Created with the activity, so it runs on the main thread's looper; lookup results post their
     * UI work through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Pushes the service position into the bar each second and re-posts itself only while the
     * service is playing, so the loop ends when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
         @Override
         public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the elapsed-time label. It is started on Paused, and
     * stopped in Preparing, Playing and Stopped.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
             if (timeCurrentView != null) {
                 if (blinkVisible) {
                     timeCurrentView.setVisibility(View.VISIBLE);
                 } else {
                     timeCurrentView.setVisibility(View.INVISIBLE);
                 }
                 blinkVisible = !blinkVisible;
             }
        }
    });

    /**
     * On connect, takes the service from the binder, refreshes the bar and starts blinking if
     * paused. If the service holds a non-empty list judged the same as this one, the activity
     * adopts the service's instance so both work on one object; if it holds none or an empty one,
     * it is given this list. Icons are refreshed from the stored modes last.
     */
    private ServiceConnection playbackConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoExpandPending) {
                    playTrackAt(0);
                    autoExpandPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The cache service is switched to this activity's cache file before the reconciliation task
     * starts reading its records.
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache(CACHE_FILENAME);
            // The cache records are reconciled with the list once the cache service is there.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio267937.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect clears the bound flag and the held cache request.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Ignores every broadcast unless the service plays this list. STATE_CHANGED updates buttons,
     * bar, blink and title for the new state and then redraws the rows; POSITION_CHANGED moves the
     * bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                    intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                    switch (playbackState) {
                        // Preparing resets the bar and label to 0:00, shows pause, and stops the
                        // blink with the label left visible.
                        case Preparing:
                            if (audioService != null) {
                                String title = audioService.getNowPlayingText();
                                setTrackTitle(title);
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Stopped resets the bar and label, shows play, stops blinking, and blanks
                        // the title unless it already reads the no-track string.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Paused shows play and starts the blink; the label keeps flipping until
                        // another state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormat.format(seekPosition));
                    }
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string. Non-empty text is blanked while the
                    // service is stopped, unless the title already reads the no-track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
                    String title = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
                    if (title != null) {
                        setTrackTitle(title);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On PLAYLIST_LOADED and PLAYLIST_EXPANDED, replaces the local list with the manager's
     * playlist while keeping the stored modes. NOT_LOADED starts an expansion, and EXPANDED or an
     * ERROR_EXPANDING status ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist tempPlaylist;
            boolean queueMatchesPlaylist = false;
            String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    queueMatchesPlaylist = false;
                } else {
                    Playlist queuedPlaylist = audioService.getPlaylist();
                    // The match is taken against the old local list before it is replaced; a
                    // service holding no list counts as matching and so receives the new list
                    // below.
                    queueMatchesPlaylist = queuedPlaylist == null || queuedPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                tempPlaylist = Audio267937_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list goes straight back to the manager to be saved.
                    savePlaylist();
                    if (queueMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        // If the service was paused on this list, the blink resumes to show the
                        // paused state.
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    queueMatchesPlaylist = false;
                } else {
                    Playlist queuedPlaylist = audioService.getPlaylist();
                    queueMatchesPlaylist = queuedPlaylist == null || queuedPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                tempPlaylist = Audio267937_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (queueMatchesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267937.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusStr = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string is turned back into a PlaylistStatus, and only
                    // ERROR_EXPANDING acts, by ending refresh progress.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Runs off the main thread and reads the activity's fields directly. For each row it resets
     * completed records whose file is gone or whose caching is off, queues auto-downloads for
     * QUEUED items, moves PLAYING or STREAMING records of rows no longer current to STOPPED, and
     * marks the current row STREAMING, PLAYING or PAUSED. It returns whether any record changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio267937 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needUpdate;
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                needUpdate = false;
            } else {
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                Playlist playlist = activity.playlist;
                AudioService audioService = activity.audioService;
                if (audioService != null) {
                    boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current one, and isCurrentItem is also gated by isPlayingThisPlaylist below.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    needUpdate = false;
                    // The loop also stops early once the task is cancelled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A completed record stays completed only when caching is enabled
                                // and its file exists. Example: with caching disabled, every
                                // completed record in the list is reset.
                                if (cacheItem.completed && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.audioCacheService.setCompleted(url, false);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                                || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        needUpdate = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        needUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    needUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the completed-flag check runs.
                    int playlistSize = playlist.size();
                    needUpdate = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url) && activity.audioCacheService.getItem(url).completed
                                    && !(cacheEnabled && activity.isCachedFileAvailable(url))) {
                                activity.audioCacheService.setCompleted(url, false);
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled, some record changed, and
            // the list view still exists.
            if (!(isCancelled() || !((Boolean) result).booleanValue() || activity.recyclerView == null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
