/*
 * Lists an audio playlist in a RecyclerView and drives AudioService through started-service
 * intents and a binding, keeping play/pause, seek bar, times and shuffle/repeat icons in step with
 * the service's broadcasts. The playlist comes straight from resource arrays or, when expandable,
 * from Audio267941_PlaylistManager, whose broadcasts replace the `playlist` field and hand it to
 * the service. A bound AudioCacheService and CacheStatusTask reconcile per-track cache states.
 * Track context menus set sounds after permission steps, share, show track-info dialogs fed by
 * background tasks and control downloads. Bindings and receivers are set up in onStart and
 * released in onStop.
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

import com.mimelor.soundbird.finchsoundbird.Playlist.RepeatMode;
import com.mimelor.soundbird.finchsoundbird.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's row-click and
 * row-menu listener, so every user action funnels into onClick, onItemClick,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio267941 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Ids passed to showDialog: the progress dialog starts a metadata fetch in onPrepareDialog,
     * and the fetch's result is shown through the info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Context-menu group for the track-info entry; groups 1, 2 and 3 are ringtone, notification
     * and alarm, 4 is share, and onContextItemSelected also handles groups 11 to 19.
     */
    private static final int AUDIO_ITEM_INFO_GROUP = 6;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEvent() {
        return "Audio"
                .toLowerCase()
                .concat("_event");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267941_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
     * Reachability of the parent screen is decided by the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs after onStop, so bindings and receivers are already released; this only stops the info
     * fetch and drops references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling with true allows the running task to be interrupted; clearing the field lets
        // later checks see that no fetch is in progress.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clearing this keeps a later onSaveInstanceState from storing an item whose fetch was
        // abandoned.
        gettingTrackInfo = null;

        // Only the reference is dropped here; the connection itself is unbound in onStop.
        service = null;
    }

    /**
     * The sound action waiting on a permission: the type is the context-menu group (1 ringtone, 2
     * notification, 3 alarm) and the index is the playlist position. Both at -1 mean nothing is
     * pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * The list the adapter shows; it is replaced when the playlist manager broadcasts a loaded or
     * expanded list, and onServiceConnected may swap it for the very instance the service holds.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; code that touches it
     * checks for null or goes through isPlayingThis first.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;

    /**
     * cacheBound mirrors the result of bindService, so onStop unbinds only a binding that was
     * actually made; cacheStatusTask is created when the cache connects and cancelled in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheHolder cacheStore;
    private CacheStatusTask cacheStatusTask;

    /**
     * Created and registered in onStart, then unregistered and nulled in onStop; the null checks
     * keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getAppNameResId; it is later passed
     * to AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the existing toast instead of building another.
     */
    private Toast lastToast = null;

    /** Color of the active controls. */
    private int activeColor = 0xDFFFFFFF;
    /** Color of the inactive controls. */
    private int inactiveColor = 0xDFFFFFFF;

    /** Whether the player service is connected. */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so onStart does not bind again while a connection is still
     * pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    /**
     * Switches for the context-menu entries and for pinning the share action in the options menu;
     * the three sound flags are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true,
            notificationEnabled = true,
            alarmEnabled = true,
            shareEnabled = true,
            shareInMenu = true;

    /**
     * Menu item whose action view is expanded to show refresh progress; it is null until the menu
     * is built or when needRefreshAction removes it, in which case showRefresh only records
     * progressWhenReady.
     */
    private MenuItem refreshItem;

    private View trackInfoView;
    /**
     * True while the info dialog is up; saved across recreation so onPrepareDialog fills the
     * dialog again, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description, read from the dialog's scroll view when state is saved and
     * applied after the dialog is laid out again.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription ;
    /**
     * The track whose info is being fetched; set by the context menu before the progress dialog is
     * shown, saved as a parcelable and cleared when the fetch ends or is cancelled.
     */
    AudioItem gettingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * While playback of this list is paused the timer runs this runnable, which alternates the
     * current-time label between visible and invisible; each place that stops the timer then makes
     * the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // Flipping after each tick makes the next tick apply the opposite visibility.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The running fetch: a MetadataFetchTask, AssetInfoTask or RemoteMetadataTask; it is cancelled
     * by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is shown without a metadata fetch (see isNewHtml);
     * it is saved under the key "LastBad7Html", which onCreate reads back with the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable; when true the playlist goes through the manager's load,
     * expand and save cycle, and onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * When true, setupList or onServiceConnected starts track 0 once and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingStart;
    private boolean retainingConfig;
    /**
     * Records that refresh progress was requested while refreshItem was missing, so
     * onCreateOptionsMenu calls showRefresh once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu; set for expandable playlists and restored from
     * saved state.
     */
    private boolean needRefreshAction;

    private int lastRotation = -1;

    /**
     * Both fields go back to -1 together so the pending checks see no action.
     */
    private void resetPending() {
        pendingType = -1;
        pendingIndex = -1;
    }
    private void setPending(int type, int index) {
        pendingType = type;
        pendingIndex = index;
    }

    /**
     * Request code for the system write-settings screen; it is kept apart from the
     * runtime-permission codes 1 to 3, which carry the sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The result code is ignored: after the settings screen returns, canWriteSettings is checked
     * directly, and a granted permission moves the pending action on to the storage step while a
     * refusal drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The pending pair was recorded by requestWriteSettings before the settings screen
                // opened, so both are normally set here.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStorageThenSet(pendingType, pendingIndex);
                    }
                } else {
                    resetPending();
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so only newer
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the action, then asks the user; OK opens the system write-settings screen, whose
     * return lands in onActivityResult with REQUEST_WRITE_SETTINGS, while Cancel, any other button
     * or dismissal clears the pending action.
     */
    private void requestWriteSettings(int type, int index) {
        setPending(type, index);
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the system screen open for this app rather
                                // than a list of apps.
                                intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                resetPending();

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetPending();
                    }
                });

    }
    /**
     * Second step of setting a sound: with storage permission granted the sound is set at once and
     * the pending action cleared; otherwise a rationale dialog or a direct request is shown, using
     * the type 1 to 3 as request code so onRequestPermissionsResult can tell which sound to set.
     */
    private void requestStorageThenSet(int type, int index) {
        setPending(type, index);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user has declined before, so an explanation is shown before the system
            // prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide a simple explanation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = new String[] {
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE };

                                    // pendingType equals the type recorded at the top of this
                                    // method, so the request code is again 1, 2 or 3.
                                    ActivityCompat.requestPermissions(
                                            Audio267941.this, permissions, pendingType);

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    resetPending();

                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetPending();
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                // The type doubles as the request code; onRequestPermissionsResult maps 1, 2 and 3
                // back to ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // We already have the permission; perform the action.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);

                    break;
                default:
                    break;
            }

            resetPending();
        }
    }

    /**
     * Codes 1 to 3 come from requestStorageThenSet and set the sound for the recorded pendingIndex
     * when the first result is granted; an empty grantResults array, as on an interrupted request,
     * counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
            }
        }

        // Cleared whatever the outcome, so a denial or an unrelated request code leaves nothing
        // pending.
        resetPending();
    }

    /**
     * Display name for a RingtoneManager type, used in the error toasts of setAsSound; any other
     * type throws IllegalArgumentException.
     */
    private String typeName(int type) {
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
     * Builds the share text for an item: the title with any artist, album and year in parentheses,
     * plus the uri for web links; without a title it falls back to the uri, then to an empty
     * string, and the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result;

        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0,
                    hasAlbum = album != null && album.length() > 0,
                    hasYear = year != null && year.length() > 0;

            result = title;

            // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
            // with only a year it gives "Song (1999)"; with none of the three no parentheses are
            // added.
            if (hasArtist || hasAlbum || hasYear) {
                result += " (";

                if (hasArtist) {
                    result += artist;

                    if (hasAlbum) {
                        result += ", " + album;
                    }

                    if (hasYear) {
                        result += ", " + year;
                    }
                } else if (hasAlbum) {
                    result += album;

                    if (hasYear) {
                        result += ", " + year;
                    }
                } else {
                    result += year;
                }

                result += ")";
            }

            if (item.isWebLink()) {
                if (result.length() > 0) {
                    result += " ";
                }

                result += item.uri;
            }
        } else if ((item != null) && (item.uri != null && item.uri.length() > 0)) {
            result = item.uri;
        } else {
            result = "";
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Created with the activity on the main thread, so runnables posted from track-info callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The text last given to setTrackTitle; saved with the instance state and compared against the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;

    /**
     * Inflates the controls, wires the buttons and list, restores track-info and menu state, then
     * picks how the playlist is obtained depending on whether the manager is already loading it.
     */
    @Override
    public void onCreate(Bundle states) {
        super.onCreate(states);

        setToolbarTitle(R.string.Audio267941_activity_title);

        // The stub is inflated from music_controls before the buttons are looked up, so the
        // findViewById calls below can find them.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Only the first onCreate of this instance fills the color, since any later value replaces
        // -1.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean needsReprep = false;

        // Keys read here must match those written in onSaveInstanceState.
        if (states != null) {
            showingTrackInfo = states.getBoolean("ShowingTrackInfo");
            lastBadHtml = states.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)states.getParcelable("GettingTrackInfo");

            // needsReprep is true when a fetch was running or the info dialog was showing; it
            // forces a playlist load with a maximum age of zero below.
            needsReprep = gettingTrackInfo != null ? true : showingTrackInfo;

            trackInfoTitle = states.getString("TrackInfoTitle");
            trackInfoAlbum = states.getString("TrackInfoAlbum");
            trackInfoArtist = states.getString("TrackInfoArtist");
            trackInfoYear = states.getString("TrackInfoYear");
            trackInfoShoutcast = states.getString("TrackInfoShoutcast");
            trackInfoDescription = states.getString("TrackInfoDescription");
            trackInfoScrollY = states.getInt("TrackInfoScrollY", 0);

            // The saved now-playing text is put back into the title view straight away, before the
            // service reconnects.
            statusText = states.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = states.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = states.getBoolean("NeedRefreshAction");

            playlistExpandable = states.getBoolean("PlaylistIsExpandable");
        }

        // Nothing here requests an automatic start, so the first track plays only on a user
        // action.
        pendingStart = false;

        // When the manager is idle, an expandable playlist is requested from it while a plain one
        // is built at once from the resource arrays; when it is busy, its broadcast will supply
        // the list and only the refresh state is set.
        if (!Audio267941_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio267941_track_types, R.array.Audio267941_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), sent as the max-age extra; when
                // track info was in progress or showing, 0 is sent instead.
                loadPlaylist(!showingTrackInfo && !needsReprep ? 86400000L : 0L);
            } else {
                // Uses the same key as expandPlaylist, with shuffle and repeat modes from
                // preferences and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio267941/playlist_750575_672437_267941";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio267941_track_files,
                        R.array.Audio267941_track_titles,
                        R.array.Audio267941_track_descriptions,
                        R.array.Audio267941_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();

                setupList();
            }
        } else {
            // On a recreation these flags were restored from the saved state, so they are
            // recomputed only on a fresh start.
            if (states == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio267941_track_types, R.array.Audio267941_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running is shown through the refresh progress, which is
            // deferred until the menu exists.
            if (Audio267941_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current rotation is stored for later comparison.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * A color of -1 means the toolbar theme's primary text color; any other value is used
     * directly. If the theme has no toolbar theme, -1 leaves activeColor as it was, which starts
     * at 0xDFFFFFFF.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // Default to the text color of the theme.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // tint them actively when their mode is on.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True only when the service is bound and its playlist describes the same list as ours; the
     * receiver, controls, seek bar and context menu gate their behaviour on this.
     */
    private boolean isPlayingThis() {
        return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces `playlist`,
     * takes the stored modes and goes to the service, a missing one triggers expansion, and an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, comparing the service's list with the
                // old one; also true when the service holds no list, so the new list is handed
                // over in that case too.
                boolean isServicePlaylist = service != null && ((service.getPlaylist() == null) || (service.getPlaylist().isSameAs(playlist)));

                // Modes come from preferences and overwrite those in the loaded list, so a saved
                // file does not undo the user's current choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // A null current playlist leaves the screen and the service unchanged.
                Playlist loaded = Audio267941_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylist carries the service's current index and playback state over to
                    // the new list before the adapter shows it.
                    syncPlaylist(playlist);

                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A freshly loaded list is written back to the file through the manager.
                    savePlaylist();

                    // Handed to the service again here, so the service ends up holding the new
                    // list whenever isServicePlaylist was true.
                    if (isServicePlaylist) {
                        service.setPlaylist(playlist);
                        // Every hand-over of a playlist to the service in this class also resets
                        // startIndex to 0.
                        service.startIndex = 0;
                    }

                    updateSeekBar();

                    // When the service is paused on this list the time label starts blinking, as
                    // after a pause broadcast.
                    if (service != null && isPlayingThis()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be used, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED without the save, since expandPlaylist asks
                // the manager to save after expanding.
                boolean isServicePlaylist = service != null && ((service.getPlaylist() == null) || (service.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio267941_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    setupList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isServicePlaylist) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // The refresh progress is hidden even when no list arrived.
                hideRefresh();
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the extra to be one of PlaylistStatus's names; only
                // ERROR_EXPANDING changes the screen.
                String statusName =
                        intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();

                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the player's broadcasts; all of them are ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist must not touch this screen's controls.
            if (!isPlayingThis()) return;

            if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                int playerType = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is loading: title from the service, pause shown, blinking
                    // stopped and progress reset to 0:00.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before resetting.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updateControls(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it shows the no-track text, which is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updateSeekBar();

                        updateControls(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    default:
                        break;
                }

                // Rows are redrawn so the adapter can reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying =
                        intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");

                // Example: stopped, statusText "Song" and incoming "Song" give an empty title;
                // statusText null gives "Song".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (service != null &&
                           service.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is not found, so onSaveInstanceState still saves the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // The view is cached lazily; playTrack and onStop null it so the next call looks it up
        // again.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts the manager with the LOAD action and the file name; PlaylistManagerReceiver handles
     * the LOADED and NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMs) {
        // Create an Intent to load the playlist.
        Intent intent = new Intent(
                "com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.action.LOAD", null,
                this, Audio267941_PlaylistManager.class);

        intent.putExtra(
                "com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                "Audio267941_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        // Start the service to load the playlist.
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays, whose ids travel as
     * extras, and to save it afterwards; the refresh progress is shown until the expanded or error
     * broadcast arrives.
     */
    private void expandPlaylist() {
        // Create an Intent to expand the playlist.
        Intent intent = new Intent(
                "com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio267941_PlaylistManager.class);

        // The manager's current playlist is set to one carrying this key, the stored modes and the
        // owner class, without the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio267941/playlist_750575_672437_267941";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        // Set before startService so the manager has this list in place when the intent is
        // handled.
        Audio267941_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the resource IDs.
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio267941_track_files);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio267941_track_titles);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio267941_track_descriptions);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio267941_track_types);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                "Audio267941_playlist.json");

        // Have the service save the file after it finishes expanding it from the IDs.
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to expand the playlist.
        startService(intent);

        showRefresh();
    }

    /**
     * The intent carries only the file name, so the list to save is placed in the manager as its
     * current playlist first.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.action.SAVE", null,
                this, Audio267941_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME",
                "Audio267941_playlist.json");

        Audio267941_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service to save the playlist.
        startService(intent);
    }

    /** Syncs p with the playlist of the service and hands it to the service. */
    private void syncPlaylist(Playlist p) {
        // With no service or no list nothing happens; when the service has no list, p is handed
        // over without any index sync.
        if (service != null && p != null) {
            Playlist sp = service.getPlaylist();
            if (sp != null) {
                Playlist.sync();
                // Different lists are left alone: the method returns before the hand-over when the
                // service's list is not the same playlist as p.
                if (!sp.isIdentical(playlist)) {
                    if (!sp.isSameAs(p)) {
                        return;
                    }

                    // The service list's current index is trusted only while it still points at
                    // the item the service is playing; otherwise that item is looked up in p,
                    // first as an item and then by uri. Example: index 4 now points elsewhere and
                    // the item sits at 2 in p, so p's current index becomes 2.
                    int index = sp.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(sp.getItem(index), service.getCurrentItem())) {
                        // The index is out of sync; locate the current item in the new list.
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = p.indexOf(currentItem);
                            if (index == -1) {
                                index = p.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside p, leaves p's own current index unchanged.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the adapter can show whether the track is
                // playing or paused.
                p.playbackState = service.getPlaybackState();
            }

            // p replaces the service's list, and startIndex goes back to 0 as in every hand-over
            // here.
            service.setPlaylist(p);
            service.startIndex = 0;
        }
    }

    /**
     * The first call creates the adapter with this activity as context and both listeners; later
     * calls swap in the current list. Then the saved scroll position is restored and a pending
     * start is carried out.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267941));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The index was written by savePosition in onPause and before a refresh; 0 is used
            // when none was saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Track 0 starts only when the service is stopped, or paused on another list, so a
            // list already playing is not restarted.
            if (pendingStart && playlist != null && service != null) {
                boolean isPlayingThisList = playlist.isSameAs(service.getPlaylist());

                if (service.isStopped() || (service.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }

                pendingStart = false;
            }
        }
    }

    /**
     * Sets the index on our list, hands the list to the service and sends a play intent carrying
     * the index. The adapter must return an item for that index, otherwise nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        // The item is taken from the adapter and used only to check that the position exists.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && service != null) {
            service.setPlaylist(playlist);
            service.startIndex = 0;

            // Autoplay is turned off before the play intent so playback follows the intent's track
            // index.
            service.setAutoPlay(false);

            Intent intent = new Intent(
                    service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes updateSeekBar, which refreshes the title only when
            // trackTitleView is null, write the service's now-playing text.
            trackTitleView = null;

            // Binding with the same play intent gives a direct link to the service when none
            // exists yet; when already bound, the seek bar is refreshed at once.
            if (!serviceBound) {
                // Attach to the service so we can interact with it directly.
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the mode stored by setShuffleMode; an absent key gives SEQUENTIAL, and the stored name
     * must match a ShuffleMode constant for valueOf.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        // The same preferences file and keys are used by getRepeatMode, setShuffleMode and
        // setRepeatMode.
        SharedPreferences preferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        // Reached only if no preferences object is returned: the list's mode, then the service's,
        // then SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (service != null) {
                result = service.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Applies the mode to our list and the service's, shuffling when it is turned on, then updates
     * the icon, stores the name with commit and shows the message when one is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = null;
        if (service != null) {
             sp = service.getPlaylist();
        }

        // When the service holds the same instance, or a list already in the same order as ours,
        // it is not shuffled a second time.
        if (sp != null) {
            sp.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE && (playlist == null || !sp.hasSameOrder(playlist))) {
                sp.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so getShuffleMode sees the new value straight away.
        SharedPreferences preferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private RepeatMode getRepeatMode() {
        RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (service != null) {
                result = service.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * The service receives the mode through its setter, our list through its field, and the name
     * is stored under REPEAT_MODE with commit.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (service != null) {
            service.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (lastToast == null) {
                lastToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (lastToast != null) {
                lastToast.setText(message);
                lastToast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A url counts as stored when the file at the path the cache service gives for it exists;
     * without a bound cache service the answer is false.
     */
    private boolean isStoredFile(String url) {
        boolean result = false;

        if (cacheService != null && url != null && url.length() > 0) {
            result = new File(cacheService.getFilePath(url)).exists();
        }

        return result;
    }

    /**
     * Checks in order mounted external storage, a playlist, a valid index, a non-live track and,
     * for ringtones, a phone; each failure shows its own toast, and success starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Devices without telephony cannot get a ringtone, while notification and
                        // alarm sounds are still allowed.
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Start the service to set the sound for the track in the background.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without the menu item the request is recorded in progressWhenReady and carried out by
     * onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);

            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * progressWhenReady is cleared in both branches so a later menu creation does not show
     * progress again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * SHUFFLE gets the active tint; SEQUENTIAL and any other mode restore the shuffle drawable
     * with the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the active tint with the repeat or repeat-one drawable; OFF and
     * any other value use the repeat drawable with the inactive tint.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * The pause button shows only when setPlaying is true and this list is the service's;
     * otherwise play shows. Exactly one of the two buttons is visible afterwards.
     */
    private void updateControls(boolean setPlaying) {
        boolean isPlaying = setPlaying && isPlayingThis();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-syncs the seek bar, times, title and buttons from the service; the bar is disabled unless
     * the service is playing this list.
     */
    private void updateSeekBar() {
        // Looked up on each call because onStop drops the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (service != null && isPlayingThis()) {
                seekBar.setEnabled(true);

                if (service.hasTrack()) {
                    seekBar.setMax(service.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    int currentPosition = service.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // If playing, request a callback in one second.
                    if (service.isPlaying()) {
                        // progressRunnable reschedules itself while the service plays, so one post
                        // starts a one-second update cycle.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user seek the service; progress set from broadcasts and
                // timers has fromUser false and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && service != null) {
                            if (isPlayingThis()) {
                                service.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateControls(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service about once a second while it plays; the cycle ends when the service stops
     * playing and is restarted by updateSeekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                if (seekBar != null) {
                    int currentPosition = service.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        // With a position of -1 the label reads 0:00.
                        seekBar.setProgress(currentPosition);

                        setCurrentTime("0:00");
                    }

                    // Posting again only while playing keeps the cycle from running on after a
                    // pause or stop.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Keeps the service reference and the shared playlist in step when the player binds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef leads to the service instance.
            service = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty copy of the same playlist, that instance is
            // adopted so the screen and the service share one object; if it holds none or an empty
            // one, ours is given to it; a different non-empty list is left alone.
            if (playlist != null && service != null) {
                Playlist sp = service.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    if (playlist.isSameAs(sp)) {
                        playlist = sp;

                        service.startIndex = 0;
                        service.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // startIndex is reset and autoplay turned off so merely binding does not start
                    // playback.
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }

                // A start requested before the service connected is carried out now, once.
                if (pendingStart) {
                    playTrack(0);

                    pendingStart = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; the service field keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache switches to this activity's cache file and a fresh status pass
     * starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // Switched before the status task starts so the task checks this playlist's cache.
            cacheService.switchCache("Audio267941_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.execute();
        }

        // cacheStore is cleared along with the flag.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            cacheStore = null;
        }
    };

    /**
     * Keys in the activity's private preferences, written by savePosition; setupList reads
     * KEY_LIST_INDEX back.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Stores the first fully visible row, the playback state and the current track index, using
     * commit so the write finishes before the activity pauses.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is completely visible, as with an empty list, so the top is saved
            // instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs; the framework then calls onPrepareDialog each time
     * showDialog is used for them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            // Cancelling stops the fetch and removes the dialog, so the next showDialog builds a
            // new one and runs onPrepareDialog again.
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog runs only while a task exists.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * For the info dialog the saved fields are written into the view; for the progress dialog a
     * fetch for gettingTrackInfo is started, so the fetch begins each time the progress dialog is
     * prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section has a heading, a line and a text, all hidden together when the
                // value is null or empty; artist, album, year, shoutcast and description follow
                // the same pattern.
                View separator1 = trackInfoView.findViewById(R.id.artist_heading);
                View separator2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (separator1 != null) {
                        separator1.setVisibility(View.VISIBLE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator1 != null) {
                        separator1.setVisibility(View.GONE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator1 = trackInfoView.findViewById(R.id.album_heading);
                separator2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (separator1 != null) {
                        separator1.setVisibility(View.VISIBLE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator1 != null) {
                        separator1.setVisibility(View.GONE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator1 = trackInfoView.findViewById(R.id.year_heading);
                separator2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (separator1 != null) {
                        separator1.setVisibility(View.VISIBLE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator1 != null) {
                        separator1.setVisibility(View.GONE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (separator1 != null) {
                        separator1.setVisibility(View.VISIBLE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (separator1 != null) {
                        separator1.setVisibility(View.GONE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                separator1 = trackInfoView.findViewById(R.id.description_heading);
                separator2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (separator1 != null) {
                        separator1.setVisibility(View.VISIBLE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog is laid out;
                        // trackInfoScrollY is zero for a new result and the saved offset after
                        // recreation.
                        final ScrollView scroll =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (separator1 != null) {
                        separator1.setVisibility(View.GONE);
                    }
                    if (separator2 != null) {
                        separator2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The item set by the context menu or restored from state; null leads to the error
            // runnable below.
            AudioItem item = gettingTrackInfo;

            if (item != null) {
                // Live streams get server metadata unless the uri equals lastBadHtml, in which
                // case the dialog opens at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;

                        Audio267941LoadCallback callback =
                                new Audio267941LoadCallback(Audio267941.this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);

                        trackInfoTask = task;

                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;

                    Audio267941TrackInfoCallback callback =
                            new Audio267941TrackInfoCallback(Audio267941.this, item);

                    // Assets are read from the app's assets through a file descriptor; other items
                    // go to RemoteMetadataTask with their uri.
                    if (item.isAsset()) {
                        AssetInfoTask mediaTask = new AssetInfoTask(callback);

                        trackInfoTask = mediaTask;

                        try {
                            String path = item.uri;
                            // The playlist folder is put in front of the uri: folder "audio" and
                            // uri "bird.mp3" give "audio/bird.mp3"; a null or empty folder leaves
                            // the uri as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            mediaTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            if (handler != null) {
                                // Removal, the toast and the item's own title and description
                                // are posted so they run after the current showDialog call has
                                // returned.
                                handler.post(new Audio267941ResetRunnable(Audio267941.this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask localTask = new RemoteMetadataTask(callback);

                        trackInfoTask = localTask;

                        localTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Without an item nothing is fetched; the error runnable is posted to run after
                // showDialog returns.
                if (handler != null) {
                    handler.post(new Audio267941ErrorRunnable(Audio267941.this));
                }
            }
        }
    }

    /**
     * True for a non-null uri different from lastBadHtml; a null uri returns false.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;

        if (html != null) {
            result = !html.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Clears the fetch state at once, then on the main thread removes the progress dialog, fills
     * the info fields from the item and the result, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // The result is compared by reference against TrackResult.empty(), so only that
                    // instance counts as empty.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    } else {
                        // The platform line separator divides the sections; example: title
                        // "Station" and song "Tune" give "Station", two separators, then "Tune".
                        String newLine = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each from its own string resource.
                        trackInfoShoutcast =
                                (result.online != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + newLine +
                                        getString(
                                                R.string.metadata_current_listeners,
                                                result.currentListeners,
                                                result.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, result.bitrate);

                    }

                    // These three are blanked, so onPrepareDialog hides their sections for fetched
                    // results.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // showingTrackInfo is set before the dialog is shown so onPrepareDialog fills
                    // it.
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Pins the share action or removes it, and keeps the refresh item only when needRefreshAction
     * is set, replaying a progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When share is not pinned, the item is removed from the options menu.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The item must be stored before showRefresh runs, since showRefresh expands it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries act only when a playlist exists; the shuffle entries apply their mode but
     * report unhandled, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // The position is saved before expanding, so setupList can scroll back to it when the
            // expanded list arrives.
            case R.id.refresh:
                // Save the current list position.
                savePosition();

                // Have the playlist manager service expand the playlist again.
                expandPlaylist();

                analyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Without a playlist the entry falls through to super unhandled.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The no-track placeholder is not shared as a title; a web-link track adds its uri
            // after the text.
            case R.id.share: {
                String description = "";

                // The share text comes from the service's track if it has one, then from the
                // playlist's current item, and finally from the app name when all else is
                // empty.
                if (service != null && service.hasTrack()) {
                    String title = service.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }

                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }

                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

                startActivity(intent);

                handled = true;
                break;
            }
            // handled stays false, so super.onOptionsItemSelected is still called after the mode
            // changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            case R.id.stop:
                if (service != null) {
                    Intent intent = new Intent(
                            service.getStopAction(), null, this, service.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // The superclass is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Each entry uses its group id as the action and the row position as its item id, which is how
     * onContextItemSelected recovers the position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // The info entry is added only when the position yields an item.
                    menu.add(AUDIO_ITEM_INFO_GROUP, position,
                            0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the flag and telephony.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(1, position,
                            0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position,
                            0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position,
                            0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position,
                            0, R.string.audio_context_menu_share);
                }
                // The last argument tells whether this row is the track the service is currently
                // playing from this list.
                TrackMenuEntries.add(menu, position, item, cacheService, service,
                        isPlayingThis() && playlist.isCurrentIndex(position) && service.hasTrack());
            }
        }
    }

    /**
     * The item id carries the row position and the group id selects the action; -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        int contextMenuPosition = item.getItemId();
        // -1 means the item did not come from this activity's track menu.
        if (contextMenuPosition != -1) {
            switch (item.getGroupId()) {
                // Sound entries first need the write-settings permission, then storage; each step
                // records the pending action so it can resume after the system screen or prompt.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(1, contextMenuPosition);
                        } else {
                            requestWriteSettings(1, contextMenuPosition);
                        }
                    }

                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(2, contextMenuPosition);
                        } else {
                            requestWriteSettings(2, contextMenuPosition);
                        }
                    }

                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(3, contextMenuPosition);
                        } else {
                            requestWriteSettings(3, contextMenuPosition);
                        }
                    }

                    break;
                // Shares describeItem's text for the row; the app name fills in if the text is
                // empty.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextMenuPosition);
                            if (audioItem != null) {
                                String description = describeItem(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);

                            } else {
                                Toast.makeText(
                                        this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                // The item is stored before showDialog, because onPrepareDialog reads
                // gettingTrackInfo to start the fetch.
                case AUDIO_ITEM_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuPosition);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;

                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }

                    break;
                // Downloadable, non-live items are queued through the bound cache service or, when
                // it is not bound, through a DOWNLOAD intent; the true here matches the AUTOPLAY
                // extra, and group 12 passes false instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuPosition);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);

                                startService(intent);
                            }

                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuPosition);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuPosition);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(contextMenuPosition);

                    analyticsEvent();
                    getActivityTitleForAnalytics();

                    break;
                case 15:
                    playTrack(contextMenuPosition);

                    analyticsEvent();
                    getActivityTitleForAnalytics();

                    break;
                // Pause and stop (group 17) act only when the row is the current track of the list
                // the service is playing.
                case 16:
                    if (service != null && playlist != null) {
                        boolean playingThis = playlist.isSameAs(service.getPlaylist());

                        if (playingThis && playlist.isCurrentIndex(contextMenuPosition)) {
                            service.startIndex = 0;

                            service.setAutoPlay(false);

                            Intent intent = new Intent(
                                    service.getPauseAction(), null, this, service.getClass());

                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    if (service != null && playlist != null) {
                        boolean playingThis = playlist.isSameAs(service.getPlaylist());

                        if (playingThis && playlist.isCurrentIndex(contextMenuPosition)) {
                            service.startIndex = 0;

                            service.setAutoPlay(false);

                            Intent intent = new Intent(
                                    service.getStopAction(), null, this, service.getClass());

                            startService(intent);
                        }
                    }

                    break;
                // For the current track the service seeks to 0; with a bound cache service the
                // row's uri gets priority 0; the rows are redrawn when either happened.
                case 18:
                    if (service != null && playlist != null) {
                        boolean handledLocally;

                        if (playlist.isSameAs(service.getPlaylist())
                                && playlist.isCurrentIndex(contextMenuPosition)) {
                            service.startIndex = 0;

                            service.setAutoPlay(false);
                            service.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(contextMenuPosition), 0);
                            }

                            handledLocally = true;
                        } else if (cacheService != null) {
                            cacheService.setPriority(playlist.getUri(contextMenuPosition), 0);

                            handledLocally = true;
                        } else {
                            handledLocally = false;
                        }

                        if (handledLocally) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the row's cached file through the cache service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuPosition);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    // Returns the superclass result straight away, skipping the handled variable.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            analyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Player buttons: play, pause and stop send intents to the service, prev and next move the
     * service or only our list, and the indicators switch shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands our list to the service and sends its current index; nothing happens
                // until the service is bound.
                case R.id.play:
                    if (service != null) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;

                        Intent intent = new Intent(
                                service.getPlayAction(), null, this, service.getClass());

                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }

                    break;
                case R.id.pause:
                    if (service != null) {
                        Intent intent = new Intent(
                                service.getPauseAction(), null, this, service.getClass());

                        startService(intent);
                    }

                    break;
                case R.id.stop:
                    if (service != null) {
                        Intent intent = new Intent(
                                service.getStopAction(), null, this, service.getClass());

                        startService(intent);
                    }

                    break;
                // When the service plays another list, only our list's current index moves and the
                // rows are redrawn; nothing is played.
                case R.id.prev:
                    boolean playingThis = isPlayingThis();
                    if (playingThis) {
                        Intent intent = new Intent(
                                service.getPreviousAction(), null, this, service.getClass());

                        startService(intent);
                    } else {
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

                    break;
                case R.id.next:
                    playingThis = isPlayingThis();
                    if (playingThis) {
                        Intent intent = new Intent(
                                service.getNextAction(), null, this, service.getClass());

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

                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));

                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));

                            break;
                        default:
                            break;
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and current track are saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    /**
     * For expandable playlists the manager's stored status decides the action: EXPANDED expands
     * again, SAVED reloads with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio267941_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle states) {
        super.onRestoreInstanceState(states);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is refreshed from the dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle states) {
        super.onSaveInstanceState(states);

        if (gettingTrackInfo != null) {
            states.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // The key keeps this exact spelling, as onCreate reads it with the same string.
        states.putString("LastBad7Html", lastBadHtml);
        states.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Without a showing dialog the previous trackInfoScrollY is not saved, so onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                states.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        states.putString("TrackInfoTitle", trackInfoTitle);
        states.putString("TrackInfoAlbum", trackInfoAlbum);
        states.putString("TrackInfoArtist", trackInfoArtist);
        states.putString("TrackInfoYear", trackInfoYear);
        states.putString("TrackInfoShoutcast", trackInfoShoutcast);
        states.putString("TrackInfoDescription", trackInfoDescription);
        states.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        states.putBoolean("NeedRefreshAction", needRefreshAction);
        states.putBoolean("PlaylistIsExpandable", playlistExpandable);
        states.putString("StatusText", statusText);
    }

    /**
     * Binds the player and the cache, registers the three receivers and refreshes the seek bar;
     * each step is guarded so a second onStart without onStop does not repeat it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0; bindRequested blocks a second bind
        // until onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Storing bindService's result means a failed bind is not unbound in onStop.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists every action AudioServiceReceiver tests for.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267941.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls in line with whatever service state is already known.
        updateSeekBar();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, stops the cache pass, unbinds both
     * services, stops blinking, unregisters receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving.
        if (playlistExpandable && !Audio267941_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding also covers a bind still pending, and both flags are cleared so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Guarded by cacheBound so a failed bind is not unbound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so later calls look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the text color is passed to
     * applyColors, where -1 selects the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Recolors all controls, including shuffle and repeat in the inactive color.
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Brings the cache states of the playlist's items in line with the player and the stored files. */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Runs off the main thread and returns whether any cache state changed; onPostExecute
         * redraws the list only in that case.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // One list and one service are used for the whole pass, even if the fields are
            // replaced or cleared meanwhile.
            final Playlist playlist = Audio267941.this.playlist;
            final AudioService service = Audio267941.this.service;

            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (service != null) {
                    boolean playingThis = playlist.isSameAs(service.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared instead;
                    // isCurrent then has no effect, as every use of it also requires playingThis.
                    AudioItem currentItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;

                    // isCancelled is checked before each item so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (cacheService.contains(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A completed entry is marked incomplete when storage is disabled
                                // or its file no longer exists.
                                if (cacheItem.completed && !(storageAvailable && isStoredFile(url))) {
                                    cacheService.setCompleted(url, false);
                                    changed = true;
                                }

                                // Queued items are queued again when auto-download is on;
                                // otherwise a PLAYING or STREAMING mark on a row that is not the
                                // current track of this list becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; a stopped service leaves its state as
                            // set above.
                            if (playingThis && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the stored-file check runs.
                    int count = playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.contains(url) && cacheService.getItem(url).completed
                                    && !(storageAvailable && isStoredFile(url))) {
                                cacheService.setCompleted(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            // The boolean is boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The adapter is redrawn only when the pass finished uncancelled and changed
            // something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
