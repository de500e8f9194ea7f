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
 * Acts as its own click listener for the control buttons and as the adapter's row-click and
 * row-context-menu listener, so every track action enters the activity through onItemClick,
 * onCreateTrackContextMenu or onClick.
 */
public class Audio267946 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager service instead of being built directly; it is kept in the saved instance state and
     * checked again in onRestart and onStop.
     */
    private boolean playlistExpandable = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is asked for before the options menu exists, so
     * onCreateOptionsMenu can start it once the refresh item has been found; saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next service connection or setupAdapter call starts playing track 0 and then
     * clears the flag; onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands back a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private Playlist playlist;

    private int toolbarColor;   // chosen by Palette if possible
    /**
     * -1 means the app-name resource has not been resolved yet; onCreate fills it once and the
     * share texts pass it to AppInfo.getAppName.
     */
    int themeId = -1;
    private static boolean firstRun = true;
    /**
     * The text last put in the title view by setTrackTitle. It is saved and restored with the
     * instance state, and the Stopped handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;

    // startSetAsSound() may need to request permissions, which causes another activity to be started,
    // so we need to save the request code and track index until the request result has been received.

    private int pendingRequestCode = -1;
    /**
     * -1 in either pending field means no set-as-sound request is in progress; every path that
     * finishes, cancels or is refused puts both back to -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart stops
     * the same receiver being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * A fresh task is started each time the cache service connects, and onStop cancels it so a
     * late result cannot touch the list.
     */
    private CacheSyncTask cacheTask;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private CacheHolder pendingTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while the track info dialog is showing; its OK button and cancel both clear it. It is
     * saved so the dialog content can be rebuilt after recreation, and onCreate then loads the
     * playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Looked up again by every updateSeekBar call and nulled in onStop, because the view can be
     * replaced while the activity is stopped.
     */
    private SeekBar seekBar;

    /**
     * One Toast is reused by showToast, so each new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Both icon colours start at the same translucent white and are replaced by
     * applyToolbarColors; the active colour tints the main controls and enabled modes, the
     * inactive colour tints disabled modes.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Prevents a second bindService while a bind is still in flight; onStop unbinds if either this
     * flag or serviceBound is set, and resets both.
     */
    private boolean serviceBindRequested = false;

    /**
     * Receives the AudioService instance once the bind from onStart or playTrackAt completes, and
     * reconciles the service's playlist with this activity's.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Now that we have a valid AudioService we can transfer the current playlist to it

            updateSeekBar();
            // A service that is already paused makes the current-time label blink straight away,
            // as it would after a Paused broadcast.
            if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // A service with no playlist, or an empty one, receives this list with startIndex 0
            // and autoplay off, so it holds the list without starting playback.
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service is already playing an equivalent list, the activity adopts
                    // the service's instance so both share the current index and playback state,
                    // and the adapter is pointed at it. A service playing some other list is left
                    // alone.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh that arrived before the service was bound is carried out now
                // by starting the first track.
                if(refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Both indicators read the mode prefs, which only now can fall back to the service's
            // modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service once bound, points it at this activity's cache file and starts a
     * reconciliation pass over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The cache file is switched before the task is created, so the task's lookups read
            // this activity's cache file, named "Audio267946_cache.dat".
            cacheService.switchCache("Audio267946" + "_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio267946.this;
            cacheTask.execute();
        }

        // Dropping pendingTask here means no queued cache work is kept for a service that is gone.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };
    /**
     * Set from bindService's return value in onStart and cleared when onStop unbinds.
     */
    private boolean cacheServiceBound;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the track
     * context menu, and are checked again in onContextItemSelected before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is shown or removed.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Visibility phase of the blinking current-time label; true means the next tick shows it.
     */
    private boolean blinkOn = false;

    // Blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label: starting from blinkOn false, the first tick hides it and
            // sets blinkOn to true so the next tick shows it again. A missing label skips the
            // tick.
            if(currentTimeView != null) {
                if(blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity, so it posts to the main thread; track info results and fallbacks
     * are routed through it to reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the position from the service and reschedules itself every 1000 ms while the service
     * reports playing, so the chain ends when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to "0:00".
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };

    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * These views are looked up lazily by the setters below; trackTitleView is also nulled by
     * playTrackAt and onStop so the next lookup finds the current view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Analytics report this screen by its localized activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267946_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Names the activity classes that can act as this screen's parent, read from a string-array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Answered by the shared static checker, keyed with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the track index, which onContextItemSelected decodes. Group 6 is track info, 1 to 3
     * set a system sound and 4 shares; TrackMenuEntries adds the cache and playback entries
     * handled as groups 11 to 19.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if(playlist != null) {
            if(playlist.isValidIndex(trackIndex)) {
                AudioItem track = playlist.getItem(trackIndex);
                if(track != null) {
                    menu.setHeaderTitle(track.title);
                    // The info entry needs the item, so a missing item gets only a generic header,
                    // while the sound and share entries below are still added.
                    menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices with a phone radio.
                if(ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if(notificationMenuEnabled) {
                    menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if(alarmMenuEnabled) {
                    menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if(shareMenuEnabled) {
                    menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }

                // The last argument is true only when the service plays this list, this row is the
                // current track and the service has a track loaded, so entries that act on the
                // playing track are limited to that row.
                TrackMenuEntries.add(menu, trackIndex, track, cacheService, audioService,
                        isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) && audioService.hasTrack());
            }
        }
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if(trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only a reported phone type of NONE,
     * as on a device without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephony != null) {
            if(telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The item id is the track index, so -1 marks an item from elsewhere and goes to the base
     * class, as does any group not listed here. Every listed group reports the item as handled,
     * even when its action was skipped for a disabled flag or missing playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackIndex;

        if((trackIndex = item.getItemId()) != -1) {
            switch (item.getGroupId()) {
                // From Android M, changing a system sound needs write-settings access. Without it,
                // requestWriteSettings explains and opens the settings screen, and the choice
                // resumes in onActivityResult. Earlier versions go straight to startSetAsSound.
                // Groups 2 and 3 follow the same pattern.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                startSetAsSound(1, trackIndex);
                            } else {
                                requestWriteSettings(1, trackIndex);
                            }
                        } else {
                            startSetAsSound(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                startSetAsSound(2, trackIndex);
                            } else {
                                requestWriteSettings(2, trackIndex);
                            }
                        } else {
                            startSetAsSound(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (canWriteSettings()) {
                                startSetAsSound(3, trackIndex);
                            } else {
                                requestWriteSettings(3, trackIndex);
                            }
                        } else {
                            startSetAsSound(3, trackIndex);
                        }
                    }
                    break;
                // Shares a plain-text line about the chosen track through ACTION_SEND; a missing
                // item or playlist shows an error toast instead and nothing is sent.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                String trackLabel = buildTrackLabel(track);
                                // An empty label falls back to a listening-to message built from
                                // the app name.
                                if(trackLabel.length() == 0) {
                                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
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
                    break;
                // Stores the chosen item and shows the progress dialog; onPrepareDialog then
                // starts the metadata fetch for gettingTrackInfoItem, and showTrackInfo replaces
                // the progress dialog with the result.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Keep a copy of the current track in case its info changes before
                            // the dialog is re-created:

                            gettingTrackInfoItem = trackItem;

                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                // Queues a download that also starts playback, but only for downloadable items
                // that are not live streams. The third enqueueDownload argument matches the
                // AUTOPLAY extra: true here, false in group 12.
                case 11:
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent that starts the service with the track URI and
                                // autoplay flag.
                                cacheService.enqueueDownload(trackItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(trackItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service; there is no intent fallback for this action.
                case 13:
                    if(playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if(trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen track through playTrackAt.
                case 14:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this list and the row is its
                // current track. startIndex and autoplay are reset before the action intent is
                // sent.
                case 16:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // For the current track, playback seeks to 0 and the cache priority is reset. For
                // any other track only the priority is reset, which needs the cache service. The
                // rows are redrawn only when something changed.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean changed;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setPriority(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setPriority(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly or by a DELETE intent that starts the
                // cache service with the track URI.
                case 19:
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if(trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", trackItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Unknown groups return here directly, so handled is never set for them.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Carries out a set-as-sound choice once storage permission is known. The pending pair is
     * stored first so the permission callbacks can find the track. requestCode 1, 2 or 3 doubles
     * as the permission request code, and onRequestPermissionsResult maps it back to ringtone,
     * notification or alarm.
     */
    private void startSetAsSound(int requestCode, int trackIndex) {
        // See if WRITE_EXTERNAL_STORAGE permission is granted. It must be granted
        // in order to save a file in the public storage area.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Three outcomes: permission already granted applies the sound now; a previously refused
        // permission shows the explanation first; otherwise the system prompt is requested
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted. If the user has denied this permission
            // previously, show a dialog explaining why this permission is necessary
            // before requesting the permission again. The request will be handled in
            // onRequestPermissionsResult().

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The positive button reads pendingRequestCode when it is clicked, so the request
                // uses the stored code. Any other button, or cancelling the dialog, abandons the
                // pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {

                            switch(button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request the permission for WRITE_EXTERNAL_STORAGE:
                                    ActivityCompat.requestPermissions(Audio267946.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {
                // request the permission:
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted, so set the item as the selected sound.
            switch(requestCode) {
                // Maps the menu code to a RingtoneManager type; any other code sets nothing but
                // still clears the pending pair.
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setTrackAs(int trackIndex, int type) {
        Intent serviceIntent;
        AudioItem selectedItem;

        // External storage must be mounted; otherwise the toast names the sound type the user
        // chose.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Live streams cannot become a sound. A ringtone also needs a phone radio,
                        // while notification and alarm sounds do not.
                        if(!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name of the sound type for toasts. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException, so callers pass only those.
     */
    private String getSetAsTypeName(int type) {
        String result = null;
        switch(type) {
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
     * Always yields "audio_event": "Audio" lower-cased, then an underscore, then "event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + '_' + "event";
    }

    /**
     * Reads the repeat mode from the preferences file shared with the shuffle mode and both
     * setters, defaulting to OFF when REPEAT_MODE is absent.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            // valueOf needs the stored text to be exactly a RepeatMode constant name; any other
            // text throws IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when no preferences object is returned; the playlist's mode, then the
        // service's, then OFF are used in that order.
        if(result == null) {
            if(playlist != null) {
                result = playlist.repeatMode;
            } else if(audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Below Android M write-settings access is granted with the app, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache
     * service's path for that URI. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. The permission
     * is checked again on return; if granted, the stored request resumes through startSetAsSound,
     * which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set; a cancelled request has reset them to
                    // -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        startSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the pending choice, then asks the user to allow write-settings access. OK opens the
     * system screen for this app with request code 50, so the answer returns to onActivityResult;
     * Cancel or dismissing the dialog abandons the choice.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {

                    switch(button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI scopes the system screen to this app instead of
                            // listing every app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant; the
     * cancel listener covers dismissal by back press or an outside tap.
     */
    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener
        ) {

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Codes 1 to 3 come from startSetAsSound, where a single permission is requested, so only the
     * first result is checked. An empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, whether granted, refused or belonging to
        // another request code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sets up the controls and the list, restores the track info and refresh state, then decides
     * how the playlist is obtained: by waiting for a load already in progress, by loading through
     * the playlist manager, or by building it directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267946_activity_title);

        // Embed the music controls:

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; an inflate that yields no view hides the
        // stub.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need their listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip a layout pass.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is resolved once; AppInfo's name for it is used in share texts.
        if(themeId == -1) {
            themeId = AppInfo.getAppNameResId(this);
        }

        // True when the restored state holds an in-flight track info fetch, which makes the
        // playlist load below use a maximum age of 0.
        boolean progressIsShowing = false;

        // Restores the track info dialog contents, the title text and the refresh flags so the
        // dialogs and the refresh animation come back as they were.
        if(savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD_HTML);
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_TRACK_INFO);
            if(gettingTrackInfoItem != null) {
                progressIsShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATE_STATUS_TEXT);
            // The restored title is shown at once, before any broadcast arrives.
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_EXPANDABLE);
        }

        // Recreation never resumes a pending auto-play.
        refreshPending = false;

        // A load already running, for example across a rotation, is not started again. On a fresh
        // start the flags are still computed, and an expansion in progress shows the refresh
        // animation.
        if(Audio267946_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                // needRefreshAction and playlistExpandable get the same value here.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio267946_track_types, R.array.Audio267946_track_files);
            }
            if(Audio267946_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded by the playlist manager service and arrives through
            // PlaylistManagerReceiver; any other playlist is built here from the resource arrays
            // and bound at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267946_track_types, R.array.Audio267946_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 60 × 60 × 1000 × 24 = 86,400,000 ms, one day. While the track
                // info dialog is showing or being fetched, 0 is passed instead.
                long maxPlaylistAge = showingTrackInfo || progressIsShowing ? 0L : 60L * 60L * 1000L * 24;
                loadPlaylist(maxPlaylistAge);
            } else {
                // fromResources returns the expander that is configured and built; its arrays give
                // each track's file, title, description and type.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.key = "Audio267946/playlist_750575_672437_267946";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(
                        this, R.array.Audio267946_track_files,
                        R.array.Audio267946_track_titles,
                        R.array.Audio267946_track_descriptions,
                        R.array.Audio267946_track_types);

                // Apply the user's shuffle and repeat mode prefs:
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();

                // The playlist records the class name of the activity that owns it.
                tracksExpander.ownerClass = getClass().getName();
                // The list built here is shown at once, with no load or broadcast involved.
                playlist = tracksExpander.build();
                setupAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads go into the contentAdLayout container of this layout.
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The default display's rotation is captured as the activity starts.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette colour is known yet, so the icon colours come from the toolbar
        // theme; onToolbarSwatchReady repaints them later.
        applyToolbarColors(-1);
    }

    /**
     * Attaches the playlist to the list, creating the adapter the first time and swapping its
     * playlist afterwards, then scrolls to the position saved by saveListState. A pending refresh
     * then starts track 0, but only when the service is stopped, or paused on another list.
     */
    private void setupAdapter() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267946));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position of the list.

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                // Default to the top(0) position.
                int index = preferences.getInt(LIST_INDEX_KEY, 0);

                if(layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A service paused on this same list is not restarted, so the user's paused track is
            // kept.
            if(refreshPending && playlist != null && audioService != null) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise the request is
     * remembered in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a deferred start, so a menu created later does not begin the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reads the shuffle mode from the preference key PLAYLIST_MODE, defaulting to SEQUENTIAL. The
     * stored text must match a ShuffleMode name exactly, and the playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            result = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(result == null) {
            if(playlist != null) {
                result = playlist.shuffleMode;
            } else if(audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int indexOfTop = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (indexOfTop == RecyclerView.NO_POSITION) {
                indexOfTop = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, indexOfTop);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything needed to rebuild the track info and progress dialogs and the refresh state
     * after recreation; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(gettingTrackInfoItem != null) {
            outState.putParcelable(INSTANCE_STATE_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(INSTANCE_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(INSTANCE_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live scroll view only while the dialog shows;
        // otherwise no offset is stored and onCreate restores 0.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(INSTANCE_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(INSTANCE_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INSTANCE_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Creates the two managed dialogs; later shows reuse them and onPrepareDialog refreshes their
     * contents. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The info view is inflated once and kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its child views.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

                // Both OK and cancel clear showingTrackInfo, so the dialog is not rebuilt after
                // the next recreation.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            // The progress dialog covers the metadata fetch started in onPrepareDialog.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog builds a fresh one. With no running task, cancelling only
                        // closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Runs before every show of a managed dialog, including the automatic re-show after
     * recreation. The info dialog is filled from the saved fields, while the progress dialog
     * starts the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled only while showingTrackInfo is set and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section has a heading, a divider line and a text view; an empty or
                // null value hides all three, a non-empty one shows them with the text.
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is reapplied only when the description shows,
                        // the section long enough to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known and scrollTo is not cut short.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_PROGRESS) {
            // A null item means nothing is left to fetch, for example after the fetch was
            // cancelled; the else branch then removes the dialog.
            if (gettingTrackInfoItem != null) {
                // keep a local copy in case gettingTrackInfoItem is set to null:
                final AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem != null) {
                    // For a live stream, a URI equal to lastBadHtml, or a null URI, skips the
                    // fetch and shows the track with an empty result; any other URI is fetched
                    // with MetadataFetchTask.
                    if (trackItem.type.isLiveStream()) {

                        if (isNewHtml(trackItem.uri)) {
                            gettingTrackInfoItem = trackItem;

                            Audio267946TrackLoadCallback callback = new Audio267946TrackLoadCallback(Audio267946.this, trackItem);

                            // Use the AsyncTask to get the stream metadata:

                            MetadataFetchTask streamTask = new MetadataFetchTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, TrackResult.empty());
                        }
                    } else {

                        gettingTrackInfoItem = trackItem;

                        TrackInfoLoadCallback callback = new TrackInfoLoadCallback(Audio267946.this, trackItem);

                        // An asset is read through a file descriptor opened from the app's assets;
                        // any other track is fetched remotely by URI with RemoteMetadataTask.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;

                            try {
                                String assetName = trackItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // A folder prefixes the asset name: folder "audio" and URI "a.mp3"
                                // open "audio/a.mp3"; a null or empty folder uses the URI as is.
                                if (!(assetFolder == null || "".equals(assetFolder))) {
                                    assetName = assetFolder + "/" + assetName;
                                }

                                assetTask.execute(getAssets().openFd(assetName));
                            } catch (IOException e) {
                                e.printStackTrace();

                                // reset task handle, otherwise creating the activity again will still cause
                                // any dialogs for trackInfoTask to be shown.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                // A missing asset still gives the user a response, because the
                                // fallback is posted to the main thread once the current callback
                                // returns.
                                if(handler != null) {
                                    handler.post(new Audio267946TrackInfoFallback(Audio267946.this, trackItem));
                                }
                            }
                        } else {
                            // use the AsyncTask to get the remote metadata:

                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(trackItem.uri);
                        }
                    }
                }
            } else {
                // With no item to fetch, for example after the fetch was cancelled, the progress
                // dialog is removed and a toast says track info is unavailable.
                if(handler != null) {
                    handler.post(new Audio267946TrackInfoErrorToast(Audio267946.this));
                }
            }
        }
    }

    /**
     * The running metadata fetch; cancelled by cancelling the progress dialog or in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds a live stream URI that skips the metadata fetch when it comes up again. volatile makes
     * a write from any thread visible to the UI thread; it is also kept in the saved state.
     */
    volatile String lastBadHtml;

    /**
     * True only for a non-null URI that differs from lastBadHtml, so a null URI is never fetched.
     */
    private boolean isNewHtml(String currentMetadataHtml) {
        return currentMetadataHtml != null && !currentMetadataHtml.equals(lastBadHtml);
    }

    /**
     * Called with a fetch's outcome. It clears the task and item handles at once, then posts to
     * the main thread to replace the progress dialog with the info dialog built from the track and
     * the result.
     */
    void showTrackInfo(final AudioItem currentTrack, final TrackResult trackResult) {

        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    String lineSeparator = System.getProperty("line.separator");

                    // TrackResult.empty() is compared by identity: only that shared instance means
                    // no metadata.
                    if (trackResult == null || trackResult == TrackResult.empty()) {
                        trackInfoTitle = currentTrack.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A song title from the result goes below the track title after a blank
                        // line: track "Station" and song "Tune" give "Station", an empty line,
                        // then "Tune".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = currentTrack.title + lineSeparator + lineSeparator
                                + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = currentTrack.title;
                        }

                        // An online value of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (trackResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden; the description comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentTrack.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(currentTrack.uri);
                }
            });
        }
    }

    // Showing track info is more complicated than selecting a track and other simple controls, for
    // the following reasons:
    // - Currently streaming tracks (podcasts or streams) need to be handled asynchronously
    // - A dialog needs to be shown while the request takes place
    // - The dialog has to be recreated if the device changes orientation, switches language, etc

    int trackInfoScrollY;
    /**
     * The strings below are the info dialog's contents; they are saved and restored with the
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch is pending; saved so that after recreation the re-shown progress
     * dialog starts the fetch again.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Ids for the managed dialogs passed to showDialog, removeDialog and the dialog callbacks.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Keys in this activity's own preferences, written by saveListState; setupAdapter reads back
     * the list index.
     */
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * Bundle keys for onSaveInstanceState and onCreate; each field uses the same key when written
     * and read.
     */
    private static final String INSTANCE_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String INSTANCE_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INSTANCE_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INSTANCE_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

    /**
     * Set by the service connection and cleared only in onDestroy, so it can still refer to the
     * service after onStop or a disconnect; code that sends actions only checks it for null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True between onServiceConnected and either a disconnect or the unbind in onStop.
     */
    private boolean serviceBound;

    /**
     * Back from being stopped, an expandable playlist is brought up to date with the manager's
     * status: EXPANDED expands again, SAVED reloads allowing a one-day-old copy, and other
     * statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio267946_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(60L * 60L * 1000L * 24);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds both services and registers the three receivers that onStop releases, then syncs the
     * controls. The seek bar stays disabled until the service is known to be playing this list.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read again, since preferences may have changed while the
        // activity was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with auto-create and carries player type 0; the connection
        // callback completes the setup.
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // bindService returns whether the bind was accepted, which becomes the flag onStop uses to
        // unbind.
        if(!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // register broadcast receivers

        if(audioServiceReceiver == null) {
            // Matches the state, now-playing text, position, track-change and error broadcasts
            // that AudioServiceReceiver handles.
            IntentFilter audioIntentFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        // Matches the set-sound success and error broadcasts sent for the request made by
        // setTrackAs.
        if(ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // Matches the load, no-saved-copy, save, expand and error broadcasts from this activity's
        // playlist manager.
        if(playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistIntentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * True when the service's playlist is the same list as this activity's, as judged by isSameAs;
     * most playback controls and all service broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Both receivers follow the same pattern as audioServiceReceiver: created and registered in
     * onStart, unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Hands the new playlist to the service, keeping the service's current track when both lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both the service and a new list; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();

                // An identical list needs no index work. Otherwise the list must still be the same
                // as the service's, or the method returns early.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing some other list is left untouched: it does not receive
                        // newPlaylist and its startIndex is not reset.
                        return;
                    }

                    // Update the playlist index if necessary.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The fast check keeps the service's index when it still points at the item
                    // being played. Failing that, the playing item is searched in the new list,
                    // first as an item and then by URI: service index -1 while playing X, with X
                    // at index 5 of the new list, gives 5.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {   // fast check first
                        // alternative method of checking, more reliable but slower
                        AudioItem trackItem = audioService.getCurrentItem();
                        if(trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if(trackIndex == -1) {  // if re-ordered, we may be able to find it by URI
                                trackIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Only set the track index if it is valid for the new playlist.
                    if(newPlaylist.isValidIndex(trackIndex)) {
                        // An index not valid for the new list, such as -1, leaves its current
                        // index unchanged.
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state, so the rows show what is really
                // playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist yet. startIndex is reset to 0 on
            // every hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns playback broadcasts into control updates. Every broadcast is ignored while the service
     * plays another list, so that list's state never reaches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                    intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be exactly a PlaybackState name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

                    switch (newState) {
                        // Preparing shows the now-playing text, the pause button and a steady 0:00
                        // label, since no position exists yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // updateSeekBar sets the maximum and position and, while playing, starts
                        // the once-a-second progress updates.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        // The seek bar may have been nulled in onStop, so it is looked up again
                        // before being reset to 0:00.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A stopped player blanks the title, unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so their playback indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position comes from the SEEK_POSITION extra, 0 when absent, and updates
                    // both the bar and the label.
                    if(seekBar != null) {
                        int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped, any
                    // other text becomes blank unless the title currently shows no_track: stopped
                    // with title "Station" and new text "Next" gives an empty title.
                    if(newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                    setTrackTitle(newText);
                } else if("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)) {
                } else if("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
                    // Error messages take the title line; a broadcast without a message changes
                    // nothing.
                    String errorText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
                    if(errorText != null) {
                        setTrackTitle(errorText);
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
     * Registered in onStart for the set-sound result actions and released in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into list updates, and starts or stops the refresh
     * animation around an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: false when there is no service
                // or its playlist differs from the old list, and true when the service has no
                // playlist yet.
                boolean samePlaylist = true;
                if(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps the loaded list in a static slot; the user's shuffle and
                // repeat prefs are applied to it before it is shown or handed over.
                Playlist loadedPlaylist = Audio267946_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the AudioService with the new playlist but keep the same playing track and progress
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the manager, so the saved copy has
                    // the preference modes just applied.
                    savePlaylist();

                    // When the service held the old list, or no list at all, the new list is set
                    // on it again with startIndex 0.
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was found, so the playlist is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio267946_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // update the AudioService with the new playlist but keep the same playing track and progress
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion finished, so the refresh animation stops whether or not a list was
                // delivered.
                stopRefreshAnimation();
            } else if("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant exactly; only an expansion
                // error has a visible effect, which is to stop the animation.
                String statusString = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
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
     * Tints the shuffle button for the given mode. SHUFFLE keeps the current drawable and uses the
     * active colour; any other mode resets the drawable and uses the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the list the service is playing, redraws the
     * indicator, stores the mode in PLAYLIST_MODE and shows any toast text. Turning shuffle off
     * sets the mode without restoring any order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playingPlaylist;
        if(audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }

        if(playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports it is not in
                // this list's order, so a shared, already shuffled list is not shuffled twice.
                boolean samePlaylist = playlist != null ? playingPlaylist.hasSameOrder(playlist) : false;
                if(!samePlaylist) {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active colour; ALL_TRACKS uses the plain repeat
     * icon in the active colour; OFF and anything else use the plain icon in the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch(repeatMode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator and stores it
     * under REPEAT_MODE. Callers from the options menu pass null text, so no toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The argument says whether the service is playing; the pause button shows only when that is
     * true and the service plays this list, otherwise play shows. Exactly one of the two is
     * visible whenever both buttons are found.
     */
    private void updatePlayPauseButtons(boolean update) {
        if(update && isPlayingCurrentPlaylist()) {
            update = true;
        } else {
            update = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if(update) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if(update) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empty or null text is ignored, so callers may pass null to skip the toast.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Picks the control colours, then tints the controls. A palette colour other than -1 becomes
     * the active colour; otherwise the toolbar theme's primary text colour is used when the theme
     * is set. The inactive colour is the theme's secondary text colour, or the active colour when
     * no toolbar theme is found.
     */
    private void applyToolbarColors(int toolbarSwatchColor) {

        // If the Palette colours are valid use them below:

        if(toolbarSwatchColor != -1) {
            activeIconColor = toolbarSwatchColor;
        } else {
            // otherwise, try to use the Theme's default set in the AppTheme XML
            int toolbarColors = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarColors != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarColors));
            }
        }

        inactiveIconColor = activeIconColor;
        int toolbarColors = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarColors != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarColors), activeIconColor);
        }

        // The locals below shadow the cached view fields of the same name, so those fields are not
        // set here. Shuffle and repeat get the inactive colour until their indicator methods tint
        // them by mode.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    /**
     * The view is looked up only until found and then reused; calls before the controls are
     * inflated are dropped.
     */
    private void setCurrentTimeText(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service. The bar is enabled only
     * when the service plays this list, so dragging cannot seek another list's track.
     */
    private void updateSeekBar() {
        // Always looked up again, because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // The bar's maximum is the service's duration, the same unit as the positions it
                // reports; without a loaded track the bar only returns to 0.
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only while the view is not cached; playTrackAt nulls that
                    // cache, so the first sync after a new track refreshes the title.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int trackPosition = audioService.getPosition();
                    if(trackPosition != -1) {
                        seekBar.setProgress(trackPosition);
                        setCurrentTimeText(TimeFormat.format(trackPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 means none is known yet, so the total reads "0:00".
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain, which stops by itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing; moves made by the
                // code pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrentPlaylist()) {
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

                // Run on every enabled sync so the buttons follow the service's isPlaying state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need the service;
     * previous and next fall back to moving the list's current index locally; the mode buttons
     * change and store the shuffle and repeat prefs.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                // Play first hands this list to the service, replacing whatever it held, then
                // starts the list's current track, or index 0 without a playlist.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if(id == R.id.prev) {
                // When the service plays another list, previous and next only move this list's
                // current index and redraw the rows; nothing starts playing.
                if(isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
     * Builds the text for the toolbar share action. With a loaded track in the service it is the
     * listening-to line for the now-playing text; otherwise it is the label of this list's current
     * item; the app name is the last resort.
     */
    private String getShareText() {
        String result = "";

        if(audioService != null && audioService.hasTrack()) {

            // Get the current radio station or podcast name:

            result = audioService.getNowPlayingText();
            // The no_track placeholder counts as no text: now-playing "Radio" gives the
            // listening-to line with "Radio", while no_track gives an empty result.
            if(result != null && result.length() > 0 && !result.equals(getString(R.string.no_track))) {
                result = getString(R.string.listening_to, result);
            } else {
                result = "";
            }

            // Web links append their URI after a space: the line for "Radio" and URI U become that
            // line, a space, then U; with no text, just U.
            AudioItem trackItem = audioService.getCurrentItem();
            if(trackItem != null) {
                if(trackItem.isWebLink()) {
                    if(result.length() > 0) {
                        result = result + ' ';
                    }
                    result = result + trackItem.uri;
                }
            }
        } else if(playlist != null && playlist.getCurrentIndex() != -1) {
            result = buildTrackLabel(playlist.getCurrentItem());
        }

        // Reached only when the service gave nothing usable or the list has no current item.
        if(result.length() == 0) {
            result = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
        }

        return result;
    }

    /**
     * Returns the listening-to line for a track, built from its title, its details and, for web
     * links, its URI. A track without a title uses its URI, and a null track gives the line around
     * an empty string.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String result;

        if(trackItem != null) {
            result = trackItem.title;
            if(result != null && result.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean getArtist = artist != null && artist.length() > 0;
                boolean getAlbum = album != null && album.length() > 0;
                boolean getYear = year != null && year.length() > 0;

                // Only the non-empty details go in the brackets, in order: title "Song", artist
                // "A" and year "1999" give "Song (A, 1999)"; album "B" alone gives "Song (B)".
                if(getArtist || getAlbum || getYear) {
                    result = result + " (";

                    // "(artist, album, year)", leaving out missing parts
                    if (getArtist) {
                        result = result + artist;
                        if (getAlbum) {
                            result = result + ", " + album;
                        }
                        if (getYear) {
                            result = result + ", " + year;
                        }
                    } else if (getAlbum) {
                        result = result + album;
                        if (getYear) {
                            result = result + ", " + year;
                        }
                    } else if (getYear) {
                        result = result + year;
                    }
                    result = result + ")";
                }

                // Web links append their URI after a space, so a shared label can be opened.
                if(trackItem.isWebLink()) {
                    if (result.length() > 0) {
                        result = result + ' ';
                    }
                    result = result + trackItem.uri;
                }
            } else {
                String podcastFile = trackItem.uri;
                if (podcastFile != null && podcastFile.length() > 0) {
                    result = trackItem.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Asks the playlist manager to read the saved JSON list, accepting a copy no older than the
     * given age. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long minCacheMilliseconds) {
        Intent serviceIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.LOAD", null, this, Audio267946_PlaylistManager.class);
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267946" + "_playlist.json");
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheMilliseconds);
        startService(serviceIntent);
    }

    /**
     * Starts a fresh expansion of the playlist from the resource arrays, saved afterwards, and
     * shows the refresh animation until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267946_PlaylistManager.class);

        // The manager's current playlist is seeded with a list built from the key, the preference
        // modes and the owner class, without the resource arrays, before the service is started.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio267946/playlist_750575_672437_267946";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClass = getClass().getName();
        Audio267946_PlaylistManager.setCurrentPlaylist(pe.build());

        // The service receives the array resource ids, not their contents, and reads the arrays
        // itself.
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267946_track_files);
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267946_track_titles);
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267946_track_descriptions);
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267946_track_types);
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267946" + "_playlist.json");
        // With saving after expanding, the expanded list is written to the same JSON file that
        // loadPlaylist reads.
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * The list is placed in the manager's static slot before the SAVE intent is sent, so the
     * service saves this list.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267946.PlaylistManager.action.SAVE", null, this, Audio267946_PlaylistManager.class);
        serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267946" + "_playlist.json");
        Audio267946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Makes the track the list's current one and, when both the adapter item and the service
     * exist, hands the list to the service and starts that index. Without the service only the
     * list's index moves.
     */
    private void playTrackAt(int trackIndex) {
        Intent serviceIntent;
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = null;
        if(adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if(track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes the next updateSeekBar write the new track's
            // now-playing text.
            trackTitleView = null;

            // If the service was not bound yet, the play intent doubles as the bind intent;
            // otherwise the controls are synced at once.
            if(!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Every pause stores the list position and playback state, so setupAdapter can restore the
     * scroll position when the list is shown again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save this list's scroll position and the playlist state.

        saveListState();

        retainingInstance = false;
    }

    /**
     * Undoes what onStart set up. The service references and the playlist are kept so onStart can
     * bind again without rebuilding them.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if(playlistExpandable && !Audio267946_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from the audio service and unregister broadcast receivers

        if(serviceBound || serviceBindRequested) {
            // Unbinding while only a bind request is pending also drops that request, and both
            // flags are reset so onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The blinker is stopped and the label left visible, so it is not hidden when the activity
        // returns.
        if(progressBlinker != null) {
            progressBlinker.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if(cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Each receiver is nulled after unregistering, which lets onStart register a new one.
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces fresh lookups after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A fetch still running is cancelled so its result cannot reach the destroyed activity; the
     * service reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Records that a configuration-change instance is being handed over; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if(shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                MenuItem menuItem = shuffleModeSubMenu.findItem(
                    shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if(repeatModeSubMenu != null) {
                int menuId = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatModeSubMenu.findItem(menuId);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, shows or removes the share action, and keeps the refresh item
     * only for expandable playlists. The return goes through the base activity's three-argument
     * overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field for the animation methods, and a start that was
        // deferred before the menu existed is carried out now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true; the shuffle items leave result false, so the base class also
     * receives them, and the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getShareText());
                startActivity(intent);
                result = true;
                break;
            }
            // The shuffle items apply the mode without a toast, unlike the control bar button.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout, which holds the music_controls stub, the recycler and the ad
     * container used in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A palette colour other than -1 paints the controls bar; the text colour becomes the active
     * icon colour, and -1 there falls back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null) {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Brings the cache state of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's playlist and services
         * directly through it.
         */
        Audio267946 activity;

        /**
         * Walks the playlist on a background thread and corrects the cache records, returning
         * whether anything changed. It stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist playlist = activity.playlist;
            AudioCacheService cacheService = activity.cacheService;
            AudioService audioService = activity.audioService;
            if (playlist != null && cacheService != null) {
                // Both cache preferences are read once per pass.
                boolean cachingEnabled = CachePrefs.isEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, playingItem is the empty item, so
                    // matches finds no playing track in this list.
                    AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.matches(playingItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A completed entry stays completed only while caching is enabled
                                // and the file exists: caching on with the file deleted resets it
                                // to not completed, and caching off resets it even when the file
                                // is present.
                                if (cacheItem.completed && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries are handed to the cache service again when
                                // auto-download is allowed, limited to downloadable items that are
                                // not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.enqueueDownload(trackItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isPlayingItem)) {
                                    // A row marked playing or streaming that is not the service's
                                    // current item is reset to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item gets STREAMING, PLAYING or PAUSED from the
                            // service's state, even when cacheService.contains found no entry for
                            // it.
                            if (playingThis && isPlayingItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the completed flags are checked; the playback
                    // statuses are left alone.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).completed
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The flag is returned boxed because the task's type parameters are left raw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only for a pass that changed something and was not cancelled, so a
         * pass cancelled by onStop changes nothing on screen.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
