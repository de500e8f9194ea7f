/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, download state through a bound AudioCacheService, and playlist loading, expanding
 * and saving through intents sent to Audio267931_PlaylistManager. onCreate either builds the
 * playlist from resource arrays or asks the manager to load it; onStart binds both services and
 * registers receivers for player, ring-tone and playlist broadcasts, and onStop undoes each of
 * these. When the player connects, the activity and service settle on one shared Playlist object
 * where possible, and later broadcasts update the seek bar, play/pause buttons, status text and
 * list rows. Context-menu entries chain permission steps before setting a ring-tone, share a
 * track, fetch track info into dialogs, or act on cached downloads.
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
 * Serves as the click listener for the control buttons and as the row click and row context-menu
 * callback; updatePlaylistView builds the PlaylistAdapter with this activity passed three times.
 */
public class Audio267931 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    private static boolean sShowControls = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setStatusText, kept even when the title view is missing so it can be
     * saved in the instance bundle and compared with the no_track string by the player receiver.
     */
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy; most uses check for null
     * first because user actions can arrive before the bind completes.
     */
    private AudioService playerService;
    /**
     * The three receiver fields double as registration flags: onStart registers a receiver only
     * when its field is null, and onStop unregisters it and nulls the field, so a receiver is not
     * registered twice across start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and to true again when the connection
     * arrives; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and started each time the cache service connects, and cancelled in onStop so a sync
     * does not outlive the binding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, created by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by the track-info dialog; they are saved to and
     * restored from the instance bundle so the dialog can be refilled after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog 3 is fetching; saved under "GettingTrackInfo" so a
     * recreated activity knows a fetch was under way, and cleared by showStreamInfo and when the
     * progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for dialog 3; cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * Marked volatile, so reads on the UI thread see the latest write from any thread;
     * isNewStreamUrl compares stream URIs against it, and the value survives recreation through
     * the bundle.
     */
    volatile String lastBad7Html;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next player connection or list refresh starts track 0 and clears the flag;
     * onCreate resets it to false.
     */
    private boolean playOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry; null before the options menu is created or when the refresh entry was
     * removed, which is why showRefreshProgress falls back to a flag.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request for refresh progress made while refreshItem was null;
     * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; set whenever the playlist is found to be
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; cleared by its OK and cancel
     * handlers, saved in the bundle, and used by onCreate to choose the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after the player connects it may be replaced by the service's own
     * object when both describe the same playlist, so changes made through either reference are
     * seen by both.
     */
    private Playlist playlist;
    private CacheHolder cacheObserver;
    /**
     * These views are looked up lazily and re-found when null; onStop drops titleView and seekBar,
     * and playTrack drops titleView so that setupSeekBar refreshes the status text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once and the
     * share actions use it for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Request code (1 ring-tone, 2 notification, 3 alarm) and track index of a ring-tone request
     * waiting on a permission step; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * Tint for the main controls and for inactive indicators; both start at the same constant and
     * are replaced by applyControlColor in onCreate and again when the toolbar swatch arrives.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    /**
     * serviceBound is set once the connection arrives; bindingService marks a bind call still in
     * flight so onStart does not bind twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Feature switches that decide which context-menu entries are added and whether their
     * selections are acted upon.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blink runnable applies to the current-time label.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; track-info results are
     * routed through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Player connection: keeps the service reference, sets up the seek bar, and reconciles the
     * activity's playlist with whatever the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder; the service is taken from its serviceRef.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Must follow the assignment above, since setupSeekBar only enables the bar when
            // playerService is set and plays this playlist.
            setupSeekBar();
            logProgress();
            // A service that is already paused makes the time label blink, as a Paused broadcast
            // would.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && playerService != null)
            {
                Playlist servicePlaylist = playerService.getPlaylist();
                // Service already has a non-empty playlist: adopt its object when it is the same
                // playlist, otherwise leave both untouched. An empty or missing service playlist
                // gets this activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing one object keeps the current index and playback state read by
                        // the list in step with the service.
                        playlist = servicePlaylist;
                        // Every place in this class that hands a playlist to the service also
                        // resets startIndex to 0.
                        playerService.startIndex = 0;
                        // refreshCacheStatus returns false, so auto-play is switched off here.
                        playerService.setAutoPlay(refreshCacheStatus());
                        refreshCacheStatus();
                        // Rebinding the adapter to the service's object makes the rows read the
                        // shared instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(refreshCacheStatus());
                }
                refreshCacheStatus();
                // A deferred play request starts the first track once and is then cleared.
                if (playOnConnect)
                {
                    playTrack(0);
                    playOnConnect = false;
                }
            }
            // Indicators come from the saved preferences, not from the playlist just adopted.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; playerService still points to the last service until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Cache connection: keeps the cache service, points it at this screen's data file and starts a
     * CacheSyncTask against it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The switch happens before the sync task is created, so the task only starts once the
            // cache is on this screen's file.
            cacheService.switchCache("Audio267931_cache.dat");
            refreshCacheStatus();
            // A new task per connection; any previous one was cancelled and dropped in onStop.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is kept; clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheObserver = null;
            refreshCacheStatus();
        }
    };
    // Toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick flips the label: with timeVisible false it hides the label and sets the
            // flag, so the next tick shows it again; stopBlinking and onStop force it back to
            // visible.
            if (currentTimeView != null)
            {
                if (timeVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Self-rescheduling seek-bar refresher: it re-posts itself every 1000 ms only while the
     * service reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (playerService != null)
            {
                if (seekBar != null)
                {
                    int position = playerService.getPosition();
                    // -1 means the service has no position; the bar is still given it, which
                    // ProgressBar clamps to 0, and the label shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    logProgress();
                }
            }
        }
    };

    /**
     * Builds share text as "title (artist, album, year)", leaving out empty parts, then appends
     * the URI for web links and wraps the result in the listening_to string.
     */
    private String getShareText(AudioItem item)
    {
        String text;
        // Example: title "Dawn", artist empty, album "Birds", year "2001" gives "Dawn (Birds,
        // 2001)"; with all three empty the parentheses are left out and the text is just "Dawn".
        if (item != null)
        {
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isWebLink())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else
            {
                // With no title the URI alone is used, or an empty string when that is empty too;
                // a null item also gives an empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                } else
                {
                    text = "";
                }
            }
        } else
        {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission step of the ring-tone chain. The request code and track index are stored
     * first because the rationale dialog and the permission result arrive later and read them from
     * the fields.
     */
    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Permission missing: show the rationale dialog when the platform asks for one, otherwise
        // request directly; both paths end in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK requests the permission with the stored code; Cancel or dismissal
                        // clears the pending request so nothing stays pending.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio267931.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else
        {
            // Already granted: apply at once. Codes 1, 2 and 3 match the context-menu group ids
            // for ring-tone, notification sound and alarm sound.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here only on the synchronous path; the asynchronous paths clear in
            // onRequestPermissionsResult or in the dialog handlers.
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing
     * maxAgeMillis as the MAX_AGE_MILLISECS extra; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.LOAD",
                null, this, Audio267931_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                "Audio267931_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillStreamInfo(AudioItem item, TrackResult metadata)
    {
        // TrackResult.empty() is compared by reference, so only that exact object counts as "no
        // metadata".
        if (metadata != null && metadata != TrackResult.empty())
        {
            // Example: item title "Radio" and song title "Morning" give "Radio", a blank line,
            // then "Morning".
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else
            {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Streams carry no artist, album or year here, so these are blanked and onPrepareDialog
        // hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the stream-info dialog for a live stream. Pending fetch state is cleared at once, and
     * the dialog work is posted to handler so it runs on the UI thread whichever thread calls
     * this.
     */
    void showStreamInfo(final AudioItem item, final TrackResult metadata)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds a new one through onCreateDialog.
                    removeDialog(3);
                    fillStreamInfo(item, metadata);
                    // Scroll resets to the top for new content; the fill must come before
                    // showDialog(2) because onPrepareDialog reads the trackInfo fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it with the main control colour; every other mode
     * sets the shuffle icon and the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null)
        {
            servicePlaylist = playerService.getPlaylist();
        } else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no activity playlist to compare with
            // or hasSameOrder reports a different order, so a list already matching the one
            // shuffled above is not shuffled again.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The same preferences file and key are read back by getShuffleMode, which the indicator,
        // options menu and playlist builders use.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to disk before returning, so the stored mode is in place before
                // the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF share the plain repeat icon and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the previous line, so ALL_TRACKS ends
                    // up tinted with controlColor.
                    view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, updates the indicator,
     * stores it under REPEAT_MODE, and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (playerService != null)
        {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and while the service plays this playlist; otherwise play
     * shows. Example: with another playlist playing, playing is true but this screen still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static boolean updatePlayingState()
    {
        return true;
    }

    /**
     * False without a bound cache service or a non-empty URI; otherwise checks for the file at the
     * cache service's path for that URI. Called from CacheSyncTask's background work.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null URI that differs from lastBad7Html; a null URI gives false, and while
     * lastBad7Html is null every non-null URI counts as new.
     */
    private boolean isNewStreamUrl(String uri)
    {
        return uri != null && !uri.equals(lastBad7Html);
    }

    private static String formatTime(int millis)
    {
        return TimeFormat.format(millis);
    }

    /**
     * Write-settings step of the ring-tone chain: after the user agrees, opens the system screen
     * for this package with request code 50, which onActivityResult matches to go on to the
     * storage step.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                        // The pending fields stay set across the settings screen, since
                        // onActivityResult needs them to resume.
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the track that is currently playing
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a connected service or a new playlist there is nothing to hand over.
        if (playerService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = playerService.getPlaylist();
            // With no service playlist the new list goes straight to the service below.
            if (servicePlaylist != null)
            {
                Playlist.sync();
                // At both call sites the field already holds newPlaylist, so this compares the
                // service's list with the new one; when they match the index needs no repair.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // The service is on a different playlist: leave it alone and do not hand this
                    // one over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is kept when it points at the item actually playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. Example: index 4 no longer matches, but the playing URI
                    // sits at 2 in the new list, so 2 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playerService.getCurrentItem()))
                    {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state onto the new list before the hand-over.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            // Reached for both the repaired and the matching case; only the mismatch above returns
            // early.
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use and then reused.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean logProgress()
    {
        return false;
    }

    /**
     * A color of -1 means none was given: the control colour then comes from the toolbar theme's
     * primary text colour, or stays as it was when the theme attribute is absent.
     */
    private void applyControlColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
        {
            controlColor = color;
        }
        // The secondary colour equals the control colour unless a toolbar theme exists, in which
        // case it is derived from both; it tints the shuffle and repeat indicators.
        secondaryControlColor = controlColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        // Each control is looked up afresh and tinted only when present in the inflated controls
        // layout.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Final ring-tone step, reached after any needed permission steps. Checks run in order:
     * external storage mounted, playlist present, index valid, item not a live stream, and a
     * telephony device for the ring-tone type; each failure shows a long toast and stops.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                } else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // TYPE_RINGTONE is refused there.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        // The work runs in SetRingtoneService; its RINGTONE_SET or ERROR broadcast
                        // reaches SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private static boolean logNowPlaying()
    {
        return true;
    }

    /**
     * Plays the track at index through the service. The playlist's current index moves even when
     * playback cannot start, for example while the service is not yet connected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Requires a row at index in the adapter and a connected service; otherwise only the index
        // change above takes effect.
        if ((adapter != null ? adapter.getItem(index) : null) != null && playerService != null)
        {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            // The play action goes out as a started-service command carrying the track index, so
            // the service is started and not only bound.
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes setupSeekBar call setStatusText with the service's
            // now-playing text.
            titleView = null;
            // When not yet bound, binding now lets the connection callback set up the seek bar;
            // otherwise it is set up straight away.
            if (!serviceBound)
            {
                bindingService = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                setupSeekBar();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static boolean refreshCacheStatus()
    {
        return false;
    }

    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * The text is stored even when the title view cannot be found, so onSaveInstanceState can keep
     * it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild this screen's playlist from the four resource arrays
     * and save it afterwards. The expander built here carries the same key as in onCreate plus the
     * saved shuffle and repeat modes, and is registered with the manager before the intent goes
     * out; the result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio267931_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio267931/playlist_750575_672437_267931";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio267931_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio267931_track_files);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio267931_track_titles);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio267931_track_descriptions);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio267931_track_types);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                "Audio267931_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or
        // ERROR_EXPANDING, or onStop hides it.
        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, then scrolls back to
     * the row saved by saveListState.
     */
    private void updatePlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267931));
            } else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A deferred play request starts track 0 when the service is stopped, or when it is
            // paused on a different playlist; a pause on this playlist is left for the user to
            // resume. The flag is cleared either way.
            if (playOnConnect && playlist != null && playerService != null)
            {
                boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                playOnConnect = false;
            }
        }
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // valueOf never returns null, so the fallback chain below runs only when
            // getSharedPreferences returns null; an unknown stored name throws
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (playerService != null)
            {
                repeatMode = playerService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode under PLAYLIST_MODE, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (playerService != null)
            {
                shuffleMode = playerService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index into the activity's private preferences; updatePlaylistView
     * scrolls back to the saved row.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and its playlist is the same as this activity's; the
     * transport buttons, seek bar and player receiver act on the service only then.
     */
    private boolean isPlayingThisPlaylist()
    {
        return playerService != null && playlist != null && playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Below Android 6.0 there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stopping also forces the label visible so a blink cannot leave it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner as the expanded action view; before the menu exists the request is
     * recorded and replayed by onCreateOptionsMenu.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred request is cleared too, so a later menu creation does not show the spinner
        // again.
        startProgressWhenReady = false;
    }

    /**
     * Sets bar and label back to zero; used when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Re-finds the seek bar each time because onStop drops it. The bar is enabled only while the
     * service plays this playlist; then its maximum becomes the track duration, position and times
     * are filled in, and progress updates start when playing.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (playerService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (playerService.hasTrack())
                {
                    seekBar.setMax(playerService.getDuration());
                    // The status text is refreshed only when titleView was dropped, as playTrack
                    // and onStop do.
                    if (titleView == null)
                    {
                        setStatusText(playerService.getNowPlayingText());
                    }
                    int position = playerService.getPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    } else
                    {
                        setTotalTime("0:00");
                    }
                    // Starts the 1000 ms progressUpdater chain.
                    if (playerService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; the label follows the
                        // drag in either case.
                        if (fromUser && playerService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                playerService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
            } else
            {
                // Disabled so the user cannot drag while no service is connected or another
                // playlist is active.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Registers the activity's playlist with the manager and asks it to write the JSON file; the
     * result arrives as PLAYLIST_SAVED, which the receiver takes no action on.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.action.SAVE",
                null, this, Audio267931_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                "Audio267931_playlist.json");
        Audio267931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both indicators follow the saved preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative indices, such as a row without an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id encodes the action and the item id the track
     * index, which onContextItemSelected decodes. Track info is offered only for a real item and
     * the ring-tone entry only with telephony, while TrackMenuEntries adds further entries based
     * on the cache, the service and whether this row is the service's loaded current track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The last argument is true only when this row is the current track of the service's
            // playlist and the service has a track loaded.
            TrackMenuEntries.add(menu, index, item, cacheService, playerService,
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(index) && playerService.hasTrack());
        }
    }

    /**
     * The analytics and parent overrides below report fixed values for this screen to the base
     * activity.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio267931_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 returns from the write-settings screen started by requestWriteSettings. If the grant
     * now exists and a request is pending, the chain moves on to the storage step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist; pause and stop go to the service
     * directly.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (playerService != null)
                {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause)
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop)
            {
                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev)
            {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // the local current index moves and the rows refresh, without starting playback.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
                } else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
                // a toast.
                switch (repeatMode)
                {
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
     * Dispatches context-menu selections by group id, with the item id carrying the track index.
     * Item id -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Ring-tone, notification and alarm entries first need the write-settings grant; with
            // it they go on to the storage step, otherwise to requestWriteSettings, both carrying
            // the group id as request code.
            case 1:
                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            // Shares one track as plain text through a SEND intent; when the share text is empty,
            // the app name is shared instead.
            case 4:
                if (allowShare)
                {
                    Intent intent;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String shareText = getShareText(track);
                            String text = shareText.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Track info: storing pendingItem before showDialog(3) lets onPrepareDialog pick the
            // right fetch for that item.
            case 6:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 queue a download of a downloadable, non-stream track; they differ
            // only in the last enqueueDownload argument and the AUTOPLAY extra, true for 11 and
            // false for 12. Without a bound cache service the request is sent to AudioCacheService
            // as an intent.
            case 11:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(track.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(track.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancels a download; needs the cache service to be bound.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen track.
            case 14:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service holds.
            case 16:
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
                break;
            case 17:
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                break;
            // Rewinds the chosen track to 0 when it is the service's current one, and resets its
            // cache priority to 0 when the cache is bound; the rows refresh when either happened.
            case 18:
                if (playerService != null && playlist != null)
                {
                    boolean changed;
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null)
                    {
                        cacheService.setPriority(playlist.getUri(itemId), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file of the chosen track, through the bound cache service or
            // otherwise through a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores saved fields, and chooses how to get the playlist:
     * load it through the manager when expandable, or build it from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio267931_activity_title);
        // The stub is inflated with NO_ID so the inflated root keeps the id given in its own
        // layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, since it is configured here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource is looked up once per instance.
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            boolean showing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Info counts as pending when a fetch was in progress or the dialog was showing.
            trackInfoPending = pendingItem != null ? true : showing;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text goes back into the title view.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoPending = false;
        }
        // Any deferred play request is dropped on creation.
        playOnConnect = false;
        // When the manager is already loading, no new load starts; its broadcast will deliver the
        // playlist.
        if (!Audio267931_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267931_track_types, R.array.Audio267931_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is one day; while the track-info dialog or its fetch is involved, 0
                // is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio267931/playlist_750575_672437_267931";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio267931_track_files,
                        R.array.Audio267931_track_titles,
                        R.array.Audio267931_track_descriptions,
                        R.array.Audio267931_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        } else
        {
            // On a fresh start during loading the expandable flags are recomputed; after
            // recreation they were restored from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio267931_track_types,
                        R.array.Audio267931_track_files);
            }
            // An expansion already running shows the spinner again.
            if (Audio267931_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and 3 the progress dialog shown while info is fetched;
     * onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        // Clearing the flag on OK or cancel means the bundle no longer records the
                        // dialog as showing.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch and removes the dialog, so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * When enabled, share is shown as an action; the refresh entry is kept only while
     * needRefreshAction holds, and a spinner request made before the menu existed is replayed now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * After super.onDestroy a running fetch is cancelled and the service reference dropped.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first so the rebuilt list can return to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text when it has a track, skipping
            // the no_track placeholder and adding the URI for web links; else from the playlist's
            // current item; else from the app name.
            case R.id.share:
            {
                String shareText = "";
                if (playerService != null && playerService.hasTrack())
                {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries leave handled false after applying the mode, so the base class also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (playerService != null)
                {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items are passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so updatePlaylistView can scroll back later.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the track-info view from the trackInfo fields, showing each section only
     * when its text is non-empty. Dialog 3: starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    } else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The heading, line view and text of each section are shown or hidden together.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3)
        {
            // Live streams fetch stream metadata unless the URI equals lastBad7Html, in which case
            // the dialog opens at once with the empty result; other tracks fetch info through
            // AssetInfoTask for bundled assets or RemoteMetadataTask otherwise.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewStreamUrl(item.uri))
                    {
                        pendingItem = item;
                        TrackInfoTask.Callback listener = new Audio267931LoadListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else
                    {
                        // TrackResult.empty() makes fillStreamInfo show only the title and
                        // description.
                        showStreamInfo(item, TrackResult.empty());
                    }
                } else
                {
                    pendingItem = item;
                    AssetInfoCallback listener = new Audio267931TrackInfoListener(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; with
                            // no folder or an empty one the URI is used alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e)
                        {
                            // When the asset cannot be opened, pending state is cleared and a
                            // fallback info task is posted instead.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio267931FallbackTrackInfoTask(this, item));
                            }
                        }
                    } else
                    {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null)
            {
                // Without a pending item the error task is posted.
                handler.post(new Audio267931TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the radio entries matching the saved shuffle and repeat modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode)
                {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Second half of the storage step: a grant applies the ring-tone type to the stored track.
     * Pending state is cleared for every outcome, including denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back after a stop: for expandable playlists, refresh ads and reload according to the
     * manager's last status, re-expanding when it is EXPANDED or loading with a one-day age when
     * SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio267931_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate restores: fetch and dialog state, track-info text, the dialog's
     * scroll offset while it shows, spinner and refresh flags, and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is stored; its absence reads back as null.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the dialog shows; otherwise onCreate reads the
        // default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
     * Binds the player with the START action, binds the cache service, registers the three
     * receivers, and sets up the seek bar; each bind and registration is skipped when already
     * done.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindingService covers the window between bindService and the connection callback.
        if (!serviceBound && !bindingService)
        {
            bindingService = true;
            Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Without a connected service this only finds and disables the bar; the connection
        // callback runs it again.
        setupSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless a save is running, cancels the sync
     * task, unbinds both services, stops blinking, unregisters receivers, drops cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio267931_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds even when only a bind is in flight, so that pending bind is released as well.
        if (serviceBound || bindingService)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (blinker != null)
        {
            blinker.stop();
        }
        if (currentTimeView != null)
        {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Applies the toolbar swatch: a background other than -1 colours the controls bar, and the
     * text colour, or -1 for theme colours, tints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(textColor);
    }

    /**
     * Empty body, so leaving the screen through the home key does nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * Uses audio_main as this activity's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listens for the ring-tone service's RINGTONE_SET and ERROR broadcasts; registered in onStart
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the activity's one,
     * NOT_LOADED triggers an expansion, and an ERROR carrying ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The check runs against the old playlist, before it is replaced: the service is
                // updated below only when connected and holding no playlist or the same one as
                // this screen.
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                // Modes are read from preferences and stamped onto the new list, so the saved
                // choices replace whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio267931_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist repairs the current index and may hand the list over;
                    // updatePlaylistView then rebinds the rows.
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // A loaded list is saved back through the manager right away.
                    savePlaylist();
                    if (updateService)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updatePlayingState();
                    setupSeekBar();
                    logProgress();
                    // Blinking resumes when the service is paused on this playlist.
                    if (playerService != null && isPlayingThisPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    refreshCacheStatus();
                }
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved list could not be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio267931_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (updateService)
                    {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    refreshCacheStatus();
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if (!"com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mimelor.soundbird.finchsoundbird.Audio267931.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra is converted with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // has an effect.
                String status = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            refreshCacheStatus();
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service plays this playlist;
     * broadcasts for other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                    intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for other names.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing shows pause, stops blinking and resets the position to zero
                        // before playback starts.
                        case Preparing:
                            if (playerService != null)
                            {
                                setStatusText(playerService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped resets progress and clears the status text unless it shows the
                        // no_track placeholder.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;
                        // Playing calls setupSeekBar, which restarts the 1000 ms progress updates.
                        case Playing:
                            updatePlayingState();
                            setupSeekBar();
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
                    // Rows refresh after every state change so their appearance follows the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra counts as 0.
                        int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else
                    {
                        logProgress();
                    }
                } else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    logNowPlaying();
                    String nowPlaying = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, new text is blanked unless the
                    // status already shows no_track.
                    if (nowPlaying != null && nowPlaying.length() != 0)
                    {
                        if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    } else
                    {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setStatusText(nowPlaying);
                } else if (!"com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action))
                {
                    // Errors replace the status text with the message.
                    String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The fields are read once so the loop works on one playlist and one service even if
            // the UI thread replaces them during the run.
            Playlist playlist = Audio267931.this.playlist;
            AudioService playerService = Audio267931.this.playerService;
            boolean changed;
            if (playlist != null && cacheService != null)
            {
                // Example: with CachePrefs.isEnabled false, every completed entry is marked
                // incomplete even if its file still exists.
                boolean storageAvailable = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (playerService != null)
                {
                    boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
                    // On another playlist, isCurrentTrack only feeds conditions that either also
                    // require isCurrentPlaylist or are already true, so the placeholder item has
                    // no effect.
                    AudioItem currentItem = isCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Cancellation is checked per track, so cancelling in onStop ends the loop at
                    // the next item.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);
                            if (cacheService.contains(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A completed entry loses its completed mark when caching is off
                                // or its file is gone.
                                if (cacheItem.completed && !(storageAvailable && isCachedFilePresent(uri)))
                                {
                                    cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are enqueued again when
                                // downloadable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        cacheService.enqueueDownload(track.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    // A PLAYING or STREAMING mark on anything but the service's
                                    // current track is reset to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as
                            // set above.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                if (playerService.isPlaying())
                                {
                                    if (playerService.isStreaming())
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (playerService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a player only the completed marks are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).completed
                                    && !(storageAvailable && isCachedFilePresent(uri)))
                            {
                                cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // The result tells onPostExecute whether the rows need redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
