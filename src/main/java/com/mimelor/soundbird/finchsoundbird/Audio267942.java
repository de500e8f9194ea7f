/*
 * Runs an audio playlist screen. It lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for download state, and mirrors the player in the play and
 * pause buttons, the seek bar, the time labels and an elapsed time that blinks while paused. A
 * fixed list is built straight from resource arrays. An expandable list is loaded, expanded and
 * saved by Audio267942_PlaylistManager, which passes it through a static current-playlist slot and
 * a broadcast caught by PlaylistManagerReceiver. Bindings and receivers are set up in onStart and
 * released in onStop. Shuffle and repeat modes are kept in shared preferences and copied onto both
 * the local list and the service's list.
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

public class Audio267942 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so one value is shared by every instance of this activity for the life of the
     * process.
     */
    private static boolean firstLaunch = true;

    /**
     * One checker is shared by all instances; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means unset. onCreate replaces it with the app name's string id.
     */
    int colorIndex = -1;
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and used there as
     * the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Together with pendingIndex, this remembers the requested sound type (1 ringtone, 2
     * notification, 3 alarm) and the playlist position while the settings screen and permission
     * dialogs are open. -1 means no request is waiting, and each ending of the flow resets both
     * fields to -1.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart; the bind and play intents in this class still
     * pass player type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text put into the track title view. It is saved and restored with the instance state so
     * the title survives rotation, and the service receiver compares it with the no-track string.
     */
    private String statusText;
    /**
     * One Toast object is created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;

    /**
     * Tint for playback controls and for shuffle or repeat when switched on. applyTheme replaces
     * this default with colors taken from the toolbar theme.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. bindRequested
     * covers the time after bindService but before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart and again on connection, so onStop unbinds
     * the cache whenever a bind was accepted.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Each of these flags gates both the context menu entry added in onCreateTrackContextMenu and
     * the matching action in onContextItemSelected. The ringtone entry additionally needs
     * telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Visibility the elapsed time gets on the next blink tick; it flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; showTrackInfo and the info dialog's failure paths post through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy. After onStop it
     * can still refer to the service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHolder cacheHolder;

    /**
     * The list this screen shows. It is replaced by the service's own instance when both describe
     * the same playlist, and by the manager's list after each load or expansion.
     */
    private Playlist playlist;

    /**
     * A new task is started each time the cache service connects, and the running one is cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is registered in onStart and unregistered and nulled in onStop; a null field
     * is what makes onStart register it again.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Root view of the track info dialog. It exists only after onCreateDialog builds dialog 2, and
     * onPrepareDialog fills its children.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved across rotation, restored after the
     * description is laid out, and reset to 0 for each new info display.
     */
    int infoScrollY;
    /**
     * The info dialog texts. fillTrackInfo sets them, they are saved with the instance state, and
     * a null or empty value hides its section.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
     * saved state so onCreate knows a fetch was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running metadata fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml returns false for this uri, and dialog 3 then shows a live stream with an empty
     * result instead of fetching. Being volatile, a write from any thread is visible to the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen. OK and cancel clear it, and onCreate uses it
     * to shorten the playlist age limit.
     */
    boolean showingTrackInfo;

    /**
     * Runs once the AudioService bind completes. It takes the service from the binder, refreshes
     * the controls, restarts the blink if playback is paused, and reconciles this screen's list
     * with the service's list.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects this app's ServiceBinder, which holds the service through
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekUi();

            // A blinking elapsed time marks a paused track; the service receiver starts and stops
            // the same timer on later state changes.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this list without starting
                // playback: start index 0 and autoplay off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service doesn't have a playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both lists describe the same playlist, the service's instance is
                    // adopted so the rows reflect the index and state the service keeps. A
                    // different list is left alone, so whatever the service plays keeps playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A play deferred until the service is available starts at track 0 once, then the
                // flag is cleared.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes after the service playlist is settled.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Runs once AudioCacheService is bound. It selects this screen's cache file, then starts a
     * pass that brings cache marks in line with the list and the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is switched before the sync task starts, so the pass reads entries
            // for this screen's file.
            cacheService.switchCache("Audio267942_cache.dat");
            // The activity is assigned before execute because doInBackground reads its playlist
            // and service fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio267942.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHolder = null;
        }
    };

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean retainingInstance;
    private boolean startProgress;
    private boolean needRefresh;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Each tick toggles the elapsed time between visible and invisible. Every caller that stops
     * the timer also forces the view visible, so it does not stay hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service for the position and updates the bar and the elapsed label. It posts
     * itself again after 1000 ms only while the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // delay and then do it again
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio267942_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared ParentChecker for the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(Audio267942.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * super is not called here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls and wires their listeners, then restores the dialog and refresh state.
     * It then picks how the playlist is obtained: loaded through the manager if expandable, built
     * directly from resources if fixed, or left to a load that is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267942_activity_title);

        // The controls come from a ViewStub. With NO_ID as the inflated id, the stub does not
        // overwrite the id of the inflated root. If inflation yields nothing, the stub is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are cached so updatePlayPause can reuse them; the null checks keep layouts
        // without a given button working.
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

        // Unlike the buttons, the recycler is used without a null check here and in later
        // handlers.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout when rows change.
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppInfo.getAppNameResId(this);
        }

        // True when the restored state shows an info fetch in progress or the info dialog open;
        // either one shortens the playlist age limit below.
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key is used as it stands; onSaveInstanceState writes the same key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                getTrackInfo = true;
            }
            else if (showingTrackInfo) {
                getTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored status goes back into the title view at once, before the service is
            // bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on every create, so a deferred play never carries over into a new instance.
        refreshPending = false;
        // When the manager is not already loading this list, the activity chooses the source
        // itself.
        if (!Audio267942_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267942_track_types,
                    R.array.Audio267942_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // load the playlist file; refresh it if it is older than 24 hours
                long maxAge = 3600000 * 24;
                // With a pending fetch or an open info dialog, the limit passed to the manager
                // becomes 0 instead of one day.
                if (showingTrackInfo || getTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // this playlist is fixed and cannot be expanded
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key, source, modes and owner class as in expandPlaylist, so a fixed list
                // and an expanded list for this screen are described the same way.
                expander.key = "Audio267942/playlist_750575_672437_267942";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio267942_track_files,
                        R.array.Audio267942_track_titles,
                        R.array.Audio267942_track_descriptions,
                        R.array.Audio267942_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.ownerClass = getClass().getName();
                playlist = tracksExpander.build();
                // The fixed list installs its adapter here. The expandable path reaches
                // refreshList only when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
                refreshList();
            }
        }
        else {
            // A fresh start while the manager is loading still has to learn whether the list is
            // expandable, because needRefresh decides whether the refresh action appears. A
            // restored start already has both flags from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio267942_track_types,
                        R.array.Audio267942_track_files);
            }
            // this activity's playlist is already expanding in the background
            if (Audio267942_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyTheme(-1);
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status runs a new expansion, a
     * SAVED status reloads the saved file under the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadState = Audio267942_PlaylistManager.readStatus(this);
            if (loadState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (loadState == PlaylistStatus.SAVED) {
                // refresh from file if it is older than 24 hours
                loadPlaylist(3600000 * 24);
            }
        }
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek UI. Each step is
     * guarded, so a repeated onStart does not bind or register twice.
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

            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the bind is refused, which leaves cacheBound false so
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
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
            IntentFilter playlistFilter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This also runs before the connection arrives. With no service yet the seek bar is
        // disabled until onServiceConnected calls this again.
        updateSeekUi();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves the list position on every pause so refreshList can scroll back to it, and clears
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Writes the info dialog fields, the refresh flags and the title text that onCreate reads
     * back. The scroll offset is read from the live dialog only while it is showing; otherwise the
     * last stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View sv = infoView.findViewById(R.id.scrollview);
            if (sv != null) {
                infoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);


    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Undoes onStart. The playlist is handed to the manager for saving, the cache sync is
     * cancelled, both services are unbound, the blink stops with the time left visible, the
     * receivers are removed and cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves of the same file are not
        // queued.
        if (playlistExpandable && !Audio267942_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested also triggers the unbind, because a bind that has not yet connected still
        // has to be released.
        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Dropping these references makes setTrackTitle and updateSeekUi look the views up again
        // on the next start.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and clears startProgress, so a stopped screen does not
        // replay the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write settings screen opened by ensureSettingsPermission. If the
        // setting is now granted, the stored request moves on to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    ensureStoragePermission(pendingRequest, pendingIndex);
                }
            }
            else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Share is shown as an action with its icon when shareVisible, and removed otherwise. The
     * refresh item exists only when needRefresh is set; its reference is kept for the refresh
     * animation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed is replayed here through
        // startProgress.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handled items return true. Any other item, including the two shuffle entries, which leave b
     * false, also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // The stop is sent as a service intent using the service's own stop action,
                    // not as a direct method call.
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                b = true;
                break;
            case R.id.share:
                // The share text is the service's title, unless that title is the no-track text,
                // plus the uri for a stream. Without a service track it describes the selected
                // playlist item. If still empty it falls back to the app name.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isWebLink()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                b = true;
                break;
            // Saves the scroll position, then asks the manager to rebuild the list from its
            // sources.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();

                b = true;
                break;
            // This action only shows a toast; it does not scroll.
            case R.id.goto_current_track:
                b = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                }
                break;
            default:
                break;
        }

        return b || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks shuffle on, and an unlisted repeat mode checks
     * off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleSubItem = null;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleSubItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleSubItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatSubItem = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatSubItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatSubItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatSubItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatSubItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean b = false;
        // The item id carries the playlist position and the group id carries the action. Groups 1
        // to 4 and 6 are added in onCreateTrackContextMenu. Position -1 does nothing.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {

                // Groups 1 to 3 share one path. With write settings allowed, the storage
                // permission step runs next; otherwise the settings dialog comes first. Both paths
                // store the request code and position.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        }
                        else {
                            ensureSettingsPermission(1, position);
                        }
                    }
                    b = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        }
                        else {
                            ensureSettingsPermission(2, position);
                        }
                    }
                    b = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        }
                        else {
                            ensureSettingsPermission(3, position);
                        }
                    }
                    b = true;
                    break;
                // Sharing one row uses describeItem for that row, with the app name fallback when
                // the text is empty. A toast appears when the list or the item is missing.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String listeningTo = describeItem(item1);

                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, colorIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    b = true;
                    break;
                // The row's item becomes pendingInfoItem and dialog 3 is shown; its
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    b = true;
                    break;
                // Groups 14 and 15 both start the row.
                case 14:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    b = true;
                    break;
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    b = true;
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service plays; autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    b = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    b = true;
                    break;
                // For the current track of the active list, playback seeks to 0. For any row, the
                // cache priority of its uri is set to 0 when the cache service is bound. Rows are
                // redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean somethingChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }
                            somethingChanged = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setPriority(playlist.getUri(position), 0);
                                somethingChanged = true;
                            }
                        }
                        if (somethingChanged) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    b = true;
                    break;
                // Queues a download for a downloadable track that is not a live stream. Group 11
                // asks for autoplay (third argument and AUTOPLAY extra true); group 12 does not.
                // Without a bound cache service, the request goes to AudioCacheService as a
                // DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item1.uri, false, true);
                                }
                                else {
                                    final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    b = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(item1.uri, false, false);
                                }
                                else {
                                    final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    b = true;
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    b = true;
                    break;
                // The cached file is deleted through the bound service or, if it is not bound,
                // through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    b = true;
                    break;
                default:
                    break;
            }
        }
        return b || super.onContextItemSelected(item);
    }

    /**
     * Dialog 2 is the track info sheet and dialog 3 the indeterminate progress shown while info is
     * fetched. Both are managed dialogs, so onPrepareDialog runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                infoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both ways of closing clear showingTrackInfo, so a later rotation
                            // does not reopen the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes dialog 3, so the next showDialog(3)
                // builds it again. When no task is running, the cancel leaves the fields as they
                // are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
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

    /**
     * For dialog 2, fills the info views from the info fields. For dialog 3, starts the fetch that
     * later shows dialog 2 through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section follows one rule: a non-empty value shows heading, divider and text, and a
        // null or empty value hides all three. The title differs and falls back to the no-title
        // string.
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        titleView.setText(infoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View infoDescriptionHeading = infoView.findViewById(R.id.description_heading);
                View infoDescriptionLine = infoView.findViewById(R.id.description_line);
                TextView infoDescriptionView = (TextView) infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionView != null) {
                        infoDescriptionView.setText(infoDescription);
                        infoDescriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (infoDescriptionView != null) {
                        infoDescriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // A live stream is queried with MetadataFetchTask unless its uri equals lastBadHtml,
            // in which case dialog 2 opens with TrackResult.empty(). Other items use AssetInfoTask
            // for bundled assets and RemoteMetadataTask otherwise. Each task reports to a handler
            // that holds this activity and the item.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackHandler asyncResponse = new TrackHandler(this, item);
                        MetadataFetchTask mmrTask = new MetadataFetchTask(asyncResponse);
                        trackInfoTask = mmrTask;
                        mmrTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    pendingInfoItem = item;
                    AssetHandler asyncResponse = new AssetHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask amdTask = new AssetInfoTask(asyncResponse);
                        trackInfoTask = amdTask;
                        try {
                            String from = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder sounds and uri bird.mp3 open sounds/bird.mp3. A null or empty
                            // folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                from = folder + "/" + from;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(from);
                            amdTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // reset runnable for the item is posted instead of starting a task.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio267942ResetRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask rmdTask = new RemoteMetadataTask(asyncResponse);
                        trackInfoTask = rmdTask;
                        rmdTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 with no pending item posts the error runnable instead of fetching.
                handler.post(new Audio267942ErrorRunnable(this));
            }
        }

    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once, and the dialog
     * swap is posted so it runs on the UI thread: dialog 3 is removed, the fields are filled, the
     * scroll is reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * A real result is recognised by reference: anything other than null or the
     * TrackResult.empty() instance counts. With a song title, item title Radio and song Tune give
     * Radio, two line separators, then Tune. The station block lists online state, current and
     * unique listeners, peak, maximum and bitrate, one per line.
     */
    private void fillTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                infoTitle = item.title + separator + separator + result.getSongTitle();
            }
            else {
                infoTitle = item.title;
            }
            infoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        }
        else {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        // Artist, album and year are always blanked, so their sections stay hidden; the
        // description comes from the playlist item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * True for any non-null uri other than the one in lastBadHtml; while lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty uri, and a file present at the path the
     * service gives for that uri.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Lower-cases the type name and appends _event, giving audio_event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A shell playlist with this screen's key, source, modes and owner is placed in the manager's
     * static slot before the EXPAND intent goes out. The intent carries the four resource array
     * ids, the file name and SAVE_AFTER_EXPANDING set to true. PlaylistManagerReceiver picks up
     * the result on PLAYLIST_EXPANDED and stops the animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio267942_PlaylistManager.class);


        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio267942/playlist_750575_672437_267942";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio267942_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267942_track_files);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267942_track_titles);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267942_track_descriptions);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267942_track_types);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267942_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved file, with the age limit in milliseconds. On
     * PLAYLIST_LOADED the receiver installs the list; on PLAYLIST_NOT_LOADED it falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxTrackAgeMillis) {
        final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.LOAD", null,
                this, Audio267942_PlaylistManager.class);

        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267942_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTrackAgeMillis);
        startService(intent);
    }

    /**
     * The list to save travels through the manager's static current-playlist slot, so the slot is
     * set before the intent is started.
     */
    private void savePlaylistState() {
        final Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.action.SAVE", null,
                this, Audio267942_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267942_playlist.json");
        Audio267942_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist, it
     * also stores the playback state name and the current index. commit writes synchronously
     * before returning.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The name stored under PLAYLIST_MODE wins, defaulting to SEQUENTIAL when nothing is stored.
     * Only when the preferences object is null does the mode come from the playlist, then from the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as loadShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePosition. A deferred play of track 0 runs only while the service is stopped,
     * or paused on a different list.
     */
    private void refreshList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267942));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePosition; with no stored value the list scrolls to
                // the top.
                int last = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(last);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                boolean isActive = playlist.isSameAs(servicePlaylist);

                // For example, a service paused on some other list is taken over with track 0,
                // while a pause on this same list is left for the user to resume.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isActive)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track it plays. Callers set
     * this.playlist to newPlaylist first, so an identical service list only gets its playback
     * state copied. A service list for a different playlist altogether is not touched. Otherwise
     * the current index is carried across before the hand-over.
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
                    // The service's index is kept while the item there is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. If the service holds index 3 but its current
                    // item now sits at 5 in the new list, 5 becomes the new current index. An
                    // invalid index such as -1 is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so it reports the same state as
                // the list it replaces.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with or without a service list; startIndex is reset to 0 as in the other
            // hand-overs.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Also stores the text in statusText, which is saved with the instance state. The view is
     * looked up lazily because onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Caches the elapsed time view on first use; the blinker and the receiver act only once this
     * field is set.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Finds the seek bar again on every call. The bar is enabled only while the service is bound
     * and plays this list. With a track, max and progress come from the service, -1 shows 0:00,
     * and the one-second poll starts if it is playing. The title is refreshed only when the title
     * view reference was dropped.
     */
    private void updateSeekUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only for the active list; the elapsed label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs only on the active branch; with the bar disabled the buttons keep their
                // current state.
                updatePlayPause(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this list.
     */
    private void updatePlayPause(boolean isPlaying) {
        final boolean showPause = isPlaying && isActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reflects service broadcasts on the controls, but only while this screen's list is the one
     * the service plays. TRACK_CHANGED is registered but matches no branch, so it has no effect.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isActivePlaylist()) {
                if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                    intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    // Stopped resets bar, time and buttons, stops the blink and blanks a real
                    // title. Playing refreshes the whole seek UI. Paused shows play and starts the
                    // blink. Preparing shows the coming title and the pause button and resets the
                    // time to 0:00. Every state change then redraws the rows.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPause(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The no-track text is not blanked, so that message stays visible
                            // after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekUi();
                            updatePlayPause(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPause(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Applied only while the seek bar is cached; a missing extra reads as 0.
                        int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. Non-empty text that arrives while
                    // the service is stopped blanks the title instead, unless the no-track text is
                    // already showing. For example, after a stop with Song 1 shown, a new text
                    // Song 2 leaves the title empty.
                    String newText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                    setTrackTitle(newText);
                }
                else if (!"com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action)) {
                    // An error replaces the title with the service's message when one is sent.
                    String errorMessage = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Takes the manager's results. A loaded or expanded list replaces the local one, gets the
     * stored modes, is synced into the service and redrawn. The service also adopts it when it had
     * no list or was playing the list on screen before the swap. A failed load starts an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isOurs is decided before playlist is replaced, so it compares the service
                // against the list that was on screen.
                boolean isOurs = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();

                Playlist newPlaylist = Audio267942_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is written back at once through savePlaylistState; an expanded
                    // list is not saved here.
                    savePlaylistState();
                    if (isOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekUi();
                    // The blink restarts only if the new list is the one the service is paused on.
                    if (audioService != null && isActivePlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isOurs = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = loadRepeatMode();
                Playlist.ShuffleMode shuffle = loadShuffleMode();

                Playlist newPlaylist = Audio267942_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (isOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when the manager returned no playlist, so the animation does not
                // keep running.
                stopRefreshAnimation();
            }
            else if (!"com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mimelor.soundbird.finchsoundbird.Audio267942.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED matches no branch. Only an ERROR broadcast whose status is
                // ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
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
     * Before the menu exists refreshItem is null, so the request is kept in startProgress and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    /**
     * Clears startProgress whether or not the menu exists, cancelling any replay that is still
     * waiting.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Builds the share text for an item. A titled item gives the title, then artist, album and
     * year in parentheses with missing ones skipped, then the uri for web links: title Song,
     * artist Bird, year 2001 gives Song (Bird, 2001). An untitled item falls back to its uri and a
     * null item to empty text; every result goes through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            desc = item.title;
            if (desc == null || desc.length() <= 0) {
                desc = "";
                if (item.uri != null && item.uri.length() > 0) {
                    desc = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    desc += " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                if (item.isWebLink()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            }
        }
        desc = getString(R.string.listening_to, desc);

        return desc;
    }

    /**
     * Builds the row menu only for a valid position. Each entry carries the position as item id
     * and the action as group id, which onContextItemSelected decodes. The info entry needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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
            // The last argument is true only when this row is the current track of the list the
            // service plays and the service has a track. The short-circuit ensures audioService is
            // non-null before hasTrack is called.
            TrackMenuEntries.add(menu, position, item, cacheService, audioService,
                    isActivePlaylist() && playlist.isCurrentIndex(position) && audioService.hasTrack());
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * dismissing the dialog any other way goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then either asks for storage permission or, if it is already granted,
     * applies the sound right away and clears the stored request. The system request uses the same
     * code, 1 to 3, that onRequestPermissionsResult switches on.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingRequest = requestCode;
        pendingIndex = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; after the user sees it, request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio267942.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingRequest = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // 1, 2 and 3 map to ringtone, notification and alarm. Any other code applies nothing
            // but still clears the stored request.
            switch (requestCode) {
                case 1:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Applies the sound for the position stored before the request, but only if the first
     * permission was granted. Both stored values are reset after any result, so a later callback
     * cannot reuse them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        switch (requestCode) {

            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * OK opens the system screen for this package's write settings permission with request code
     * 50, and onActivityResult resumes from there. Any other button or a cancel drops the stored
     * request.
     */
    private void ensureSettingsPermission(final int requestCode, int itemId) {
        pendingRequest = requestCode;
        pendingIndex = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // For particular app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });

    }

    /**
     * Below API 23 (M) there is no runtime grant for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else {
            return Settings.System.canWrite(this);
        }
    }

    /**
     * -1 takes the active tint from the toolbar theme's primary text color, keeping the current
     * value when the theme attribute is missing; any other value is used directly. The inactive
     * tint is the theme's secondary text color derived from the active one, or the active tint
     * itself without a theme. Shuffle and repeat start inactive until their indicators are
     * updated.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
                activeTint = ThemeUtils.getPrimaryTextColor(toolbarTheme);
            }
        }
        else {
            activeTint = toolbarColor;
        }
        inactiveTint = activeTint;
        int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
            inactiveTint = ThemeUtils.getSecondaryTextColor(toolbarTheme, activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeTint);
        }
    }

    /**
     * A swatch color other than -1 becomes the controls' background, and the title color is passed
     * on to applyTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTitleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout commandsView = (LinearLayout) findViewById(R.id.music_controls);
            if (commandsView != null) {
                commandsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTheme(toolbarTitleColor);
    }

    /**
     * Row taps with a negative position are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the list to the position. If the adapter has an item there and a service is known, the
     * list is handed to the service and a play intent for that index is sent. Without a bound
     * service, the same intent is used to bind and onServiceConnected refreshes the UI; otherwise
     * the UI is refreshed now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter's item decides whether anything is sent, so an empty or missing adapter
        // makes this a local index change only.
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the title view makes the next updateSeekUi load the new track's title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekUi();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service first and starts at its current index, or at 0
            // without a list. Pause and stop are plain service intents.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    }
                    else {
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go through the service only for the active list. Otherwise the
                // local cursor moves and the rows are redrawn without starting playback.
                if (isActivePlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // short circuit the service
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isActivePlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // short circuit the service
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // toggle between sequential and shuffle
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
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
     * The mode goes to both lists and is saved under PLAYLIST_MODE, and SHUFFLE reorders the local
     * list at once. The service's list is reshuffled unless hasSameOrder(playlist) holds. With no local
     * playlist it is always reshuffled.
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
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sequential resets the plain shuffle icon and tints it inactive. Shuffle keeps the current
     * icon and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, and stores the
     * name under REPEAT_MODE, which loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mimelor.soundbird.finchsoundbird.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain icon inactive, one track shows the repeat-one icon active, and all
     * tracks shows the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Needs mounted external storage and a valid playlist position. Live streams are refused, as
     * is a ringtone on a device without telephony; otherwise SetRingtoneService receives the item,
     * the playlist folder and the type. Each refusal is reported with a toast.
     */
    private void setAsSound(int itemId, int ringtoneType) {
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, typeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String typeName(int ringtoneType) {
        String type;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return type;
    }

    /**
     * True when the service is known, a local list exists, and the service's list is the same
     * playlist. Controls, broadcasts and menu entries all depend on this test.
     */
    private boolean isActivePlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE switches the feature
     * off.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null /* just in case */ || telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true; // do not disable feature
        }
        else {
            hasTelephony = false; // disable feature
        }
        return hasTelephony;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown.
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

    // brings the cache state of each playlist item in line with the player and storage
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute. doInBackground reads the activity's fields
         * from a worker thread.
         */
        Audio267942 activity;

        /**
         * Walks the list once. A completed entry whose file is gone, or any completed entry while
         * caching is disabled, is marked incomplete. With a service, queued entries are downloaded
         * when auto-download is on, and a playing or streaming mark on a non-current track becomes
         * STOPPED. The current track is then marked from the service state. Returns whether any
         * mark changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // One list and one service are used for the whole pass, even if the fields are
            // replaced or cleared meanwhile.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                boolean storageReady = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean active = playlist.isSameAs(audioService.getPlaylist());
                    // When this list is not active, tracks are matched against AudioItem.empty()
                    // instead of the playing item.
                    AudioItem current = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // For example, an entry marked completed whose file was deleted is
                                // reset to not completed, and so is every completed entry while
                                // storage is not enabled.
                                if (cacheItem.completed && !(storageReady && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Auto-download only queues downloadable tracks that are not live
                                // streams, and it leaves changed untouched.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's mark is written on every pass, so changed is
                            // true whenever this list is active and its track is playing or
                            // paused.
                            if (active && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).completed
                                    && !(storageReady && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; rows are redrawn only after an uncancelled pass that changed
         * something, and only while the recycler exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
