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
 * The activity is its own click listener for the transport buttons and receives the adapter's row
 * taps and row context-menu requests, so everything the list does funnels into onItemClick and
 * onCreateTrackContextMenu below.
 */
public class Audio267940 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Named preferences file that holds the repeat and shuffle modes; unlike getPreferences, which
     * is keyed to this activity class, the name is spelled out here so every instance reads the
     * same file.
     */
    private final static String PREFERENCES_NAME = "com.mimelor.soundbird.finchsoundbird.AudioActivity";

    /**
     * Modes are stored as the enum constant's name() and read back with valueOf, which throws
     * IllegalArgumentException for a name that no longer exists, so renaming a RepeatMode or
     * ShuffleMode constant affects stored values.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the getPreferences(MODE_PRIVATE) store written by saveListPosition; refreshList
     * reads LISTINDEX back to restore the scroll position of the list.
     */
    private static final String LISTINDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog: GETTING shows an
     * indeterminate progress dialog while metadata is fetched, SHOWING displays the result built
     * from the track* fields.
     */
    private static final int DIALOG_SHOWING_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request chain.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int DialogForRingtone = 1;
    /**
     * Context menu group ids; onContextItemSelected switches on the group while the item id
     * carries the list position. Ringtone, notification, alarm, share and track info are added by
     * onCreateTrackContextMenu, and the other groups are also handled by onContextItemSelected.
     */
    private static final int DialogForNotificationSound = 2;
    private static final int DialogForAlarm = 3;
    private static final int DialogForShare = 4;
    private static final int DialogForTrackInfo = 6;
    private static final int DialogForDownload = 11;
    private static final int DialogForDownloadWithoutPlay = 12;
    private static final int DialogForCancelDownload = 13;
    private static final int DialogForPlay = 14;
    private static final int DialogForPlayLastInList = 15;
    private static final int DialogForPause = 16;
    private static final int DialogForStop = 17;
    private static final int DialogForStartOver = 18;
    private static final int DialogForDeleteFile = 19;

    private static boolean firstCreate = true;

    /**
     * Static, so one checker is shared by every instance of this activity and consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Colour taken from the toolbar swatch and painted behind the music control bar; it stays at
     * its default until onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string by the service receiver to decide whether a stopped player should blank the
     * title.
     */
    private String statusText;

    /**
     * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so it can be
     * null before the first connection; every use is guarded by a null check or by
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    /**
     * Set both from bindService's return value in onStart and in onServiceConnected; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation started each time the cache service connects; onStop cancels it.
     */
    private PlaylistStateTask playlistStateTask;
	/**
	 * View inflated for the SHOWING dialog in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog. They are kept as fields and written to the saved bundle
	 * so that a recreated activity can refill the dialog without fetching the metadata again.
	 */
	int trackScrollY;
	String trackTitle;
	String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
	String trackDescription;

	/**
	 * Item whose metadata is being fetched; non-null means a fetch is in progress.
	 * onSaveInstanceState saves it, and onCreate treats a restored one as a reason to force a
	 * playlist reload with maximum age 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; while it equals a live stream's uri, onPrepareDialog skips the
     * network fetch for that stream.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports that the track resources must be expanded by the
     * playlist manager; it selects the loading path in onCreate, and onStop and onRestart act on
     * the manager only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first service connection or refreshList starts track 0; both places clear it
     * after acting.
     */
    private boolean needsInitialRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu applies it once refreshItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; it follows playlistExpandable and is
     * restored from the saved bundle.
     */
    private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is meant to be on screen; cleared by its OK button or by
	 * cancelling it, and saved so onPrepareDialog can refill a restored dialog.
	 */
	boolean showingTrackInfo;

    private Playlist playlist;
    private CacheHolder cacheStore;

	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

    /**
     * -1 means unset; onCreate fills it from AppInfo.getAppNameResId and it is later passed to
     * AppInfo.getAppName for fallback share text.
     */
    int themeColor = -1;
    /**
     * Carry the sound request (1 ringtone, 2 notification, 3 alarm) and the list position across
     * the asynchronous permission dialogs and the settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingRequest = -1;
    private int pendingPosition = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused: showToast changes its text and shows it again, so a new message
	 * replaces the one on screen.
	 */
	private Toast toast = null;

    /**
     * Tints for the control bar; applyColors, called at the end of onCreate and again when the
     * toolbar swatch arrives, overwrites both.
     */
    private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * bindPending is set when bindService is issued; together with serviceBound it stops onStart
	 * from binding twice and lets onStop unbind even if onServiceConnected has not yet run.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

    /**
     * Gate which context menu entries are added and which context handlers act; shareOptionEnabled
     * separately decides whether the share item appears in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

	/**
	 * Flipped on each blinker tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is built, so it posts to the main thread's looper; the track-info
	 * callbacks use it to run dialog work there.
	 */
	private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to the playback service; also used by playTrack, which binds again with a play
     * intent when no binding exists.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to ServiceBinder and the service is read through its serviceRef,
			// which only works for a local service running in this process.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

			serviceBound = true;

			// updateSeekBar reads audioService, so it must follow the assignment above.
			updateSeekBar();

			// A paused player makes the current-time label blink, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}
			
			// If the service has no tracks, it is handed this playlist without autoplay. If it
			// already holds an equivalent list (isSameAs), the activity adopts the service's
			// instance so both share one current index and playback state, and the adapter is
			// pointed at it.
			if (playlist != null && audioService != null)
			{
                Playlist svcPlaylist = audioService.getPlaylist();

                if (svcPlaylist == null || svcPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					if (playlist.isSameAs(svcPlaylist))
					{
                        playlist = svcPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
				}

                // needsInitialRefresh is consumed here the first time the service connects with a
                // playlist present.
                if (needsInitialRefresh)
                {
                    playTrack(0);

                    needsInitialRefresh = false;
                }
            }

            // Indicators are redrawn from the persisted modes, because the service may have been
            // created with different ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Same binder pattern as the audio connection: the cache service is read through
            // ServiceBinder.serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheBound = true;

            // Selects the record file this screen's cache entries live in before any query is
            // made.
            cacheService.switchCache("Audio267940_cache.dat");

            // The cache records are reconciled with the list once the cache service is there.
            playlistStateTask = new PlaylistStateTask();
            // The task reads playlist, cacheService and audioService through this reference, so it
            // must be set before execute.
            playlistStateTask.activity = Audio267940.this;
            playlistStateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // The cache service is gone, so any cached reference to its store is dropped with it.
            cacheStore = null;
        }
    };

	/**
	 * Each tick toggles the current-time label. The timer is started on Paused and stopped on
	 * Stopped, Playing and Preparing; onStop stops it and forces the label visible so it is never
	 * left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Self-rescheduling progress loop: each run copies the service position into the seek bar and
	 * time label, then posts itself again 1000 ms later only while the service is playing, so the
	 * loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					
					// A position of -1 means the service has none, and the label then shows 0:00
					// instead of a formatted value.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent activity can be navigated to is decided by the shared checker with
        // the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio267940_activity_title);
    }

    private static String analyticsEventName()
    {
        // Lower-cases the type name and appends a suffix: "Audio" becomes "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A colour of -1 means no swatch was found, so the control bar keeps its background; the
     * inverted colour is always passed on, and applyColors in turn treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int color, final int invertedColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(invertedColor);
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		// The base class runs first, presumably setting the content view through the
		// setContentView() override, which is why findViewById works below.
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio267940_activity_title);

        // The control bar is a ViewStub. Inflating it before the buttons are looked up is what
        // makes the findViewById calls below succeed; NO_ID keeps the inflated root's own id
        // instead of replacing it.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are null on a fresh instance; the same lazy lookup pattern is repeated in
        // updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

		if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked: the audio_main layout must contain R.id.recycler. Fixed size tells the
        // RecyclerView that adapter changes do not alter its own dimensions.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
        {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Becomes true when the saved state holds a pending track-info item, i.e. a fetch was
        // running when the activity was destroyed.
        boolean gettingTrackInfo = false;

		// Restores dialog contents, the status text and the refresh-action flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

            // The restored status text goes straight back into the title view so the bar does not
            // flash empty.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        needsInitialRefresh = false;

        // A load already running in the manager (for example one started before a rotation) is not
        // restarted. A fresh create still computes the expandable flag, and a running expansion
        // shows refresh progress.
        if (Audio267940_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio267940_track_types, R.array.Audio267940_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio267940_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            // No load is in flight. An expandable list is loaded from the saved JSON with a
            // maximum age of 0 when a track-info dialog was open or being fetched, otherwise
            // 86400000 ms (24 hours); the manager receives it as MAX_AGE_MILLISECS.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio267940_track_types, R.array.Audio267940_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                boolean forceRefresh = showingTrackInfo || gettingTrackInfo;

                loadPlaylistFromFile(forceRefresh ? 0L : 86400000L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four parallel resource
                // arrays (files, titles, descriptions, types), tagged with a fixed key, automatic
                // source, the persisted modes and this class as owner, then shown by refreshList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio267940/playlist_750575_672437_267940";
                Playlist.PlaylistExpander withFiles = expander.fromResources(this, R.array.Audio267940_track_files, R.array.Audio267940_track_titles, R.array.Audio267940_track_descriptions, R.array.Audio267940_track_types);
                withFiles.source = Playlist.PlaylistSource.AUTOMATIC;
                withFiles.shuffleMode = getShuffleMode();
                withFiles.repeatMode = getRepeatMode();
                withFiles.ownerClass = getClass().getName();
                playlist = withFiles.build();

                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme-derived colours are applied now; onToolbarSwatchReady may repaint them later.
        applyColors(-1);
    }

    /**
     * Binds the current playlist to the list: the first call creates the adapter and later calls
     * swap its playlist. The saved scroll index is then restored. If an initial start is pending
     * and the service is connected, track 0 starts only when the service is stopped, or paused on
     * another playlist, so an active session on this list is not restarted.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio267940));
            }
            else
            {
                PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                final int index = prefs.getInt(LISTINDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (needsInitialRefresh && playlist != null && audioService != null)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(0);
                }

                needsInitialRefresh = false;
            }
        }
    }

    /**
     * Builds the options menu. Share is pinned to the toolbar or removed; the refresh item is kept
     * only when needRefreshAction is set, and a progress request made earlier
     * (startProgressWhenReady) is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // refreshItem is kept so showRefreshAction and hideRefreshAction can expand and
            // collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 are the ones chosen in onContextItemSelected for ringtone,
     * notification and alarm; the position comes from pendingPosition, stored before the request.
     * The pending pair is reset after every branch, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequest = -1;
        pendingPosition = -1;
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install time, so only newer
     * systems need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of the sound chain on API 23 and up: it stores the pending request, explains why
     * in a dialog, and on OK opens the system screen for this package. Cancel, the negative button
     * or dismissing the dialog clears the pending pair; the answer arrives in onActivityResult.
     */
    private void requestWriteSettings(final int request, final int position)
    {
        pendingRequest = request;
        pendingPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                i.setData(Uri.parse("package:com.mimelor.soundbird.finchsoundbird"));
                                startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        pendingRequest = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * On return from the settings screen the permission is checked again rather than trusting
     * resultCode; if it is now granted, the chain continues to the storage permission with the
     * stored request and position, otherwise the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequest != -1 && pendingPosition != -1)
                    {
                        requestStoragePermission(pendingRequest, pendingPosition);
                    }
                }
                else
                {
                    pendingRequest = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Second step of the sound chain. Without storage permission it either shows the rationale
     * first (when the system asks for one) or requests directly, using the sound request as the
     * request code so onRequestPermissionsResult can map it back. With permission already granted
     * it sets the sound at once and clears the pending pair.
     */
    private void requestStoragePermission(final int request, final int position)
    {
        pendingRequest = request;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequest is read when OK is pressed, which is the
                                        // value stored at the top of this method.
                                        ActivityCompat.requestPermissions(Audio267940.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequest = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                pendingRequest = -1;
                                pendingPosition = -1;
                            }
                        }
                    );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type: for example request 2 becomes
            // TYPE_NOTIFICATION; codes other than 1 to 3 do nothing.
            switch (request)
            {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequest = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the which argument;
     * the back key or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        b.create().show();
    }

    /**
     * Options menu dispatcher. Repeat items are handled only when a playlist exists; the shuffle
     * items change the mode but leave handled false, so super.onOptionsItemSelected also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                handled = true;

                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Share text is chosen in order: the service's now-playing text (unless it equals the
            // no_track placeholder), followed by the current item's uri when that item is a web
            // link; otherwise the playlist's current item through buildListeningText; if still
            // empty, the app name.
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String s = audioService.getNowPlayingText();

                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, s);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();

                    if (nowPlayingItem != null && nowPlayingItem.isWebLink())
                    {
                        // Example: now-playing text "Song A" and a web-link item give the
                        // listening_to string for "Song A", then a space, then the item's uri.
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += nowPlayingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            // Stop is delivered as a service intent with the service's stop action rather than a
            // direct method call, so it goes through the same path as the notification controls
            // would.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the listening_to string for an item. The title comes first, followed by whichever of
     * artist, album and year are non-empty in parentheses, comma-separated; a web link appends a
     * space and the uri. Without a title the uri alone is used. Example: title "Rain", artist "A",
     * no album, year "1999" gives "Rain (A, 1999)".
     */
    private String buildListeningText(final AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            final String title = item.title;
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;

            if (title != null && title.length() > 0)
            {
                String text2 = title;

                boolean artistAdded = false;
                if (artist != null && artist.length() > 0)
                {
                    artistAdded = true;
                }

                boolean albumAdded = false;
                if (album != null && album.length() > 0)
                {
                    albumAdded = true;
                }

                boolean yearAdded = false;
                if (year != null && year.length() > 0)
                {
                    yearAdded = true;
                }

                if (artistAdded || albumAdded || yearAdded)
                {
                    text2 += " (";

                    if (artistAdded)
                    {
                        text2 += artist;

                        if (albumAdded)
                        {
                            text2 += ", " + album;
                        }

                        if (yearAdded)
                        {
                            text2 += ", " + year;
                        }
                    }
                    else
                    {
                        if (albumAdded)
                        {
                            text2 += album;

                            if (yearAdded)
                            {
                                text2 += ", " + year;
                            }
                        }
                        else
                        {
                            if (yearAdded)
                            {
                                text2 += year;
                            }
                        }
                    }

                    text2 += ")";
                }

                if (item.isWebLink())
                {
                    if (text2.length() > 0)
                        text2 += " ";
                    text2 += item.uri;
                }

                text = text2;
            }
            else
            {
                // With no title and no uri the text stays empty, and listening_to is formatted
                // with an empty argument; a null item ends the same way.
                if (item.uri != null && item.uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Result handler for the metadata fetches. It clears the task and pending item at once, so
     * onSaveInstanceState no longer records a fetch in progress, then posts the dialog work to the
     * main-thread handler because fetch callbacks need not arrive on that thread.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // The progress dialog is removed rather than dismissed, so the next
                        // showDialog for it runs onCreateDialog again with a fresh instance.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        String newLine = System.getProperty("line.separator");

                        // The comparison with TrackResult.empty() is by reference.
                        if (result != null && result != TrackResult.empty())
                        {
                            // A non-empty song title from the stream is placed under the item
                            // title after a blank line, e.g. "Station" + two line separators +
                            // "Artist - Song".
                            if (result.getSongTitle().length() > 0)
                            {
                                trackTitle = item.title + newLine + newLine + result.getSongTitle();
                            }
                            else
                            {
                                trackTitle = item.title;
                            }

                            String status = "";

                            // Any non-zero online value counts as online.
                            if (result.online != 0)
                            {
                                status = getString(R.string.metadata_status_online);
                            }
                            else
                            {
                                status = getString(R.string.metadata_status_offline);
                            }

                            String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                            String listenersPeak = getString(R.string.metadata_peak_listeners, result.peakListeners);
                            String listenersMax = getString(R.string.metadata_max_listeners, result.maxListeners);
                            String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                            // Five lines: online status, current and unique listeners, peak
                            // listeners, maximum listeners and bitrate.
                            trackShoutcast =
                                    status + newLine +
                                    listeners + newLine +
                                    listenersPeak + newLine +
                                    listenersMax + newLine +
                                    bitrate;
                        }
                        else
                        {
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }

                        // This path never fills artist, album or year, so they are cleared and
                        // onPrepareDialog hides those sections.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";

                        trackDescription = item.description;
                        trackScrollY = 0;

                        showingTrackInfo = true;

                        // showDialog triggers onPrepareDialog, which copies the fields above into
                        // trackInfoView.
                        showDialog(DIALOG_SHOWING_TRACK_INFO);

                        isNewHtml(item.uri);
                    }
                }
                );
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single shared Toast gets the new text and
     * is shown again.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio267940.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the active colour; SEQUENTIAL and any other
     * value reset the shuffle icon and dim it with the inactive colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it lives: service, local playlist, indicator and
     * preferences (commit writes synchronously). A toast appears only when a message is given: the
     * repeat button passes one, the options menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * valueOf returns a constant or throws, never null, so the playlist, service and OFF fallbacks
     * run only when getSharedPreferences returns null; with preferences available a missing key
     * yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when the key is
     * missing.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Shuffling reorders the local playlist. The service's playlist is reshuffled only when
     * hasSameOrder reports it differs from the local one, so matching contents are not shuffled
     * twice.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;

        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null)
        {
            // The mode is set on the service's playlist even when switching to SEQUENTIAL, so both
            // copies agree on the mode.
            currentPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean needsShuffle = false;
                if (playlist != null)
                {
                    needsShuffle = !currentPlaylist.hasSameOrder(playlist);
                }
                else
                {
                    needsShuffle = true;
                }

                if (needsShuffle)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Starts a track. The index is set on the local playlist and the item is looked up through the
     * adapter; nothing happens without an item or a service. The service receives the playlist and
     * a play intent carrying TRACK_INDEX. recyclerView must be non-null here.
     */
    private void playTrack(final int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next updateSeekBar refill the title from the service's
            // now-playing text, because it sets the title only while titleView is null.
            titleView = null;

            // Without a binding the same play intent is used to bind; otherwise the seek bar is
            // refreshed at once.
            if (serviceBound == false)
            {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Computes the control colours and paints them. An argument of -1 takes the toolbar theme's
     * primary text colour; the inactive colour is the theme's secondary text colour derived from
     * the active one, and equals the active colour when the theme attribute resolves to 0.
     * Transport buttons and time labels get the active colour; shuffle and repeat start inactive
     * until their indicators are redrawn.
     */
    private void applyColors(final int statusBarColor)
    {
        if (statusBarColor == -1)
        {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
        {
            activeColor = statusBarColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * With play true the pause button is shown only when the service is playing this activity's
     * playlist; otherwise, and whenever play is false, the play button is shown and pause hidden.
     */
    private void updatePlayPauseButtons(final boolean play)
    {
        final boolean serviceMatch = play && isPlayingThisPlaylist();

        if (play == true)
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                if (serviceMatch)
                {
                    playButton.setVisibility(View.GONE);
                }
                else
                {
                    playButton.setVisibility(View.VISIBLE);
                }
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                if (serviceMatch)
                {
                    pauseButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }

            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }

            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, so it stays cached
     * across restarts.
     */
    private void setCurrentTime(String time)
    {
		if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

		if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
	}

    private void setTotalTime(String time)
    {
		if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

		if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
	}

    /**
     * The text is also kept in statusText so it survives recreation through the saved bundle.
     */
    private void setTrackTitle(String text)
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
     * Syncs the seek bar with the service. The bar is enabled only when the service holds this
     * playlist. With a track it takes the duration as its maximum, shows position and duration (-1
     * shows 0:00), sets the title only when titleView is unset, and starts the progress loop while
     * playing. The change listener is attached again on each call.
     */
    private void updateSeekBar()
    {
        // Looked up again every time, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
						{
                            // Only user drags matter; a seek reaches the service only when it is
                            // playing this playlist, but the label follows the thumb either way.
                            if (fromTouch && audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
                        }

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
                        }
					});

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
		}
	}

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(final int index)
    {
        if (index >=0)
        {
            playTrack(index);

            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each menu item uses the list position as its id and the action as its group, which is how
     * onContextItemSelected recovers both. The ringtone entry needs a phone radio. The final flag
     * tells TrackMenuEntries whether this row is the service's loaded current track;
     * isPlayingThisPlaylist being true guarantees audioService is non-null before hasTrack is
     * reached.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(DialogForTrackInfo, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio())
            {
                menu.add(DialogForRingtone, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(DialogForNotificationSound, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(DialogForAlarm, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(DialogForShare, position, 0, R.string.audio_context_menu_share);
            }

            TrackMenuEntries.add(menu, position, item, cacheService, audioService,
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && audioService.hasTrack());
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE, meaning no voice
     * radio, returns false.
     */
    private boolean hasPhoneRadio()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Human-readable name for a RingtoneManager type, used in toasts; any other type throws
     * IllegalArgumentException.
     */
    private String typeName(final int type)
    {
        String s = null;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    /**
     * Final step of the sound chain. The checks run in order: external storage mounted, playlist
     * present, valid index, not a live stream, and a phone radio when setting a ringtone. A
     * passing item is handed to SetRingtoneService with its folder and type; each failed check
     * shows its own toast, for example an out-of-range position gives
     * error_could_not_get_selected_item.
     */
    private void setAsSound(final int position, final int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio267940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio267940.this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist if it is younger than the given
     * age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(final long cacheTimeInMillis)
    {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.LOAD", null, Audio267940.this, Audio267940_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267940_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeInMillis);
        startService(intent);
    }

    /**
     * Asks the manager to expand the resource arrays into a full playlist. A template carrying the
     * key, the persisted modes and the owner is stored through the manager's static setter before
     * the intent starts; SAVE_AFTER_EXPANDING has the result written to the JSON file. Refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267940_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio267940/playlist_750575_672437_267940";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio267940_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267940_track_files);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267940_track_titles);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267940_track_descriptions);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267940_track_types);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267940_playlist.json");
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The playlist travels to the manager through the same static setter, not the intent, so it
     * must be set before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.action.SAVE", null, Audio267940.this, Audio267940_PlaylistManager.class);
        intent.putExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.FILENAME", "Audio267940_playlist.json");
        Audio267940_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The service's list counts as this activity's when isSameAs matches; the two need not be the
     * same instance.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A record exists on disk only when the cache service is bound, the uri is non-empty and the
     * file at the service's path exists.
     */
    private boolean cachedFileExists(final String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track where it matches.
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        // If the service holds a different instance that is not isSameAs the new playlist, the
        // service is left untouched. Otherwise the new playlist's cursor is moved onto the track
        // the service is actually playing, so swapping in a reloaded playlist does not jump
        // tracks.
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.sync();

                // Both callers assign the new list to playlist first, so this compares the
                // service's playlist with the new one itself; when they match, the cursor is left
                // as it is.
                if (!svcPlaylist.isIdentical(playlist))
                {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is kept only if it still points at the item the service
                    // reports as current; otherwise the current item is searched in the new list,
                    // first as an item and then by uri. Example: the service plays an item at
                    // index 3 of the old list that sits at index 5 in the new one, so the new
                    // cursor becomes 5.
                    int index = svcPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 (no current item or not found) fails isValidIndex and leaves
                    // the new list's cursor untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state so that paused or playing
                // rows keep drawing correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Context menu dispatcher. The item id is the list position set in onCreateTrackContextMenu
     * and the group is the action; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int position = item.getItemId();

        if (position != -1)
        {
            AudioItem i = null;

            switch (item.getGroupId())
            {
                case DialogForShare:
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            i = playlist.getItem(position);

                            if (i != null)
                            {
                                String text = buildListeningText(i);

                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                startActivity(sendIntent);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    handled = true;
                    break;

                // Sound entries start the two-step chain: on API 23 and up, without write-settings
                // permission, the settings screen comes first; otherwise straight to the storage
                // permission. The request codes 2, 3 and 1 are what onRequestPermissionsResult
                // maps back to notification, alarm and ringtone.
                case DialogForNotificationSound:
                    if (notificationEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                        {
                            requestStoragePermission(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    handled = true;
                    break;

                case DialogForAlarm:
                    if (alarmEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                        {
                            requestStoragePermission(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    handled = true;
                    break;

                case DialogForRingtone:
                    if (ringtoneEnabled)
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings())
                        {
                            requestStoragePermission(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    handled = true;
                    break;

                case DialogForTrackInfo:
                    if (playlist != null)
                    {
                        i = playlist.getItem(position);

                        if (i != null)
                        {
                            i.type.isLiveStream();

                            // Only the item is stored here; the fetch itself starts in
                            // onPrepareDialog, which reads pendingItem when the progress dialog is
                            // shown.
                            pendingItem = i;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                // Only downloadable, non-live items are queued. With the cache service bound the
                // download is enqueued directly; otherwise an intent starts the service with the
                // uri and AUTOPLAY true. The variant without play below passes false in both
                // places.
                case DialogForDownload:
                    if (playlist != null)
                    {
                        i = playlist.getItem(position);

                        if (i != null)
                        {
                            if (i.isDownloadable() && !i.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(i.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", i.uri);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                case DialogForDownloadWithoutPlay:
                    if (playlist != null)
                    {
                        i = playlist.getItem(position);

                        if (i != null)
                        {
                            if (i.isDownloadable() && !i.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(i.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", i.uri);
                                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                // Cancelling needs the bound service; when it is unbound nothing happens.
                case DialogForCancelDownload:
                    if (playlist != null && cacheService != null)
                    {
                        i = playlist.getItem(position);

                        if (i != null)
                        {
                            cacheService.cancelDownload(i.uri);
                        }
                    }
                    handled = true;
                    break;

                // Deleting works bound or unbound, the unbound case going through a DELETE intent
                // to the cache service.
                case DialogForDeleteFile:
                    if (playlist != null)
                    {
                        i = playlist.getItem(position);

                        if (i != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(i.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.FROM_URI", i.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case DialogForPlay:
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case DialogForPlayLastInList:
                    playTrack(position);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                // Pause and stop act only on the row that is the current index of a playlist the
                // service is playing; other rows ignore the command.
                case DialogForPause:
                    boolean match = false;

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        match = true;
                    }

                    if (match)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case DialogForStop:
                    match = false;

                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        match = true;
                    }
                    if (match)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                // For the current row the service seeks to 0 and the cache priority of the uri is
                // reset to 0; for another row only the priority is reset, and only with the cache
                // bound. The list is redrawn when either happened.
                case DialogForStartOver:
                    if (audioService != null && playlist != null)
                    {
                        match = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                        boolean refreshList = false;

                        if (match)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setPriority(playlist.getUri(position), 0);
                            }

                            refreshList = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setPriority(playlist.getUri(position), 0);

                                refreshList = true;
                            }
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(final String html)
    {
        boolean isNew = false;

        isNew = (html != null) && !html.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Managed dialog factory, run once per id until removeDialog. Cancelling the progress dialog
     * cancels the running fetch, forgets the pending item and removes the dialog so the next one
     * is built fresh. The info dialog keeps its inflated view in trackInfoView; its OK button and
     * cancellation clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog = null;

        ProgressDialog p = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;

                                pendingItem = null;

                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                break;

            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                View view = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = view;
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(view)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                                    {
                                        @Override
                                        public final void onCancel(DialogInterface dialog)
                                        {
                                            showingTrackInfo = false;
                                        }
                                    });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * Expanding the refresh item's action view shows progress; without a menu yet the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

	/**
	 * Collapses the progress view if the item exists and drops any deferred request either way.
	 */
	private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts one of three
     * fetches for pendingItem: stream metadata for live streams, asset metadata for bundled files,
     * and remote metadata for everything else, each reporting back through a callback that ends in
     * showTrackInfo. For the info dialog it copies the track* fields into trackInfoView.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                // For a live stream the network fetch is skipped when its uri is the last one that
                // failed. The dialog then opens at once with TrackResult.empty(), showing only the
                // title and description.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingItem = item;

                        TrackLoadCallback obs = new TrackLoadCallback(Audio267940.this, item);

                        MetadataFetchTask streamTask = new MetadataFetchTask(obs);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    TrackInfoLoadedCallback obs = new TrackInfoLoadedCallback(Audio267940.this, item);

                    // Asset paths are prefixed with the playlist folder when it is non-empty:
                    // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(obs);
                        trackInfoTask = assetTask;

                        try
                        {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }

                            // openFd throws an IOException for missing or compressed assets. The
                            // catch then clears the pending state and shows the item's own title
                            // and description.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFallbackTask(Audio267940.this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask localTask = new RemoteMetadataTask(obs);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // closed and a toast says the track info could not be got.
                if (handler != null)
                {
                    handler.post(new Audio267940TrackInfoErrorTask(Audio267940.this));
                }
            }
        }
        else if (id == DIALOG_SHOWING_TRACK_INFO)
        {
            // Every section follows one rule: heading, divider and text are shown together when
            // the field is non-empty and hidden together otherwise. A missing title shows the
            // track_has_no_title string instead of hiding it.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView textView = null;
                    View view = null;

                    view = trackInfoView.findViewById(R.id.title_text);

                    if (view != null)
                    {
                        textView = (TextView)view;
                    }

                    if (textView != null)
                    {
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            textView.setText(trackTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));

                    if (trackArtist != null && trackArtist.length() > 0)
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
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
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
                    TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));

                    if (trackAlbum != null && trackAlbum.length() > 0)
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
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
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
                    TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));

                    if (trackYear != null && trackYear.length() > 0)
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
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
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
                    TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));

                    if (trackShoutcast != null && trackShoutcast.length() > 0)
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
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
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
                    TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));

                    if (trackDescription != null && trackDescription.length() > 0)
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
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling immediately would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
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
            }
        }
    }

    /**
     * Control bar clicks. Play hands the playlist to the service and plays its current index (0
     * without a playlist). Previous and next go to the service only when it plays this playlist;
     * otherwise they move the local cursor and redraw the list. Shuffle toggles, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
	{
		if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
			{
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
				}
				else if (playlist != null)
				{
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio267940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			else if (id == R.id.next)
			{
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio267940.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
			else if (id == R.id.indicator_shuffle)
			{
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
			else if (id == R.id.indicator_repeat)
			{
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
		}
	}

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's playback state name and current index, committing synchronously.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(LISTINDEX, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The scroll position is saved on every pause, so refreshList restores it after any return to
     * this screen.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration-change handover is under way; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to the audio service with a START intent unless a binding exists or is pending, binds
     * to the cache service, and registers the playback, ringtone and playlist receivers, each only
     * if not already registered. Every step is undone in onStop.
     */
    @Override
    protected void onStart()
    {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (serviceBound == false && bindPending == false)
		{
			bindPending = true;
            Intent intent = new Intent("com.mimelor.soundbird.finchsoundbird.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

        if (!cacheBound)
        {
            // Recording bindService's result means onStop unbinds only when the bind succeeded.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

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
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Shown before any connection: until the service is connected audioService is null and the
        // bar stays disabled; onServiceConnected refreshes it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels cache
     * reconciliation, unbinds both services, stops the blinker leaving the time visible,
     * unregisters the receivers, and drops the cached title and seek bar views so they are looked
     * up again after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio267940_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (playlistStateTask != null)
        {
            playlistStateTask.cancel(true);
            playlistStateTask = null;
        }

		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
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

        hideRefreshAction();
    }

    @Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Any metadata fetch still running is cancelled, and the pending item and the service
     * reference are dropped with the activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    /**
     * Only expandable lists are refreshed on return. The manager's stored status decides how:
     * EXPANDED runs the expansion again, SAVED reloads the JSON file with a 24-hour maximum age,
     * and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio267940_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending item is saved only while a fetch runs, and the info dialog's scroll offset only
     * while it is showing with its view inflated; everything else is saved unconditionally and
     * read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackScrollY = scrollView.getScrollY();

					outState.putInt("TrackInfoScrollY", trackScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

	/**
	 * Background reconciliation of cache records with the playlist, started when the cache service
	 * connects. Completed flags whose file is gone (or all of them, when keeping cached files is
	 * off) are cleared; queued items are downloaded when auto-download is on; stale PLAYING or
	 * STREAMING marks are stopped; and the service's current row is marked STREAMING, PLAYING or
	 * PAUSED. The result says whether anything changed.
	 */
	final class PlaylistStateTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio267940 activity;

        @Override
        protected final Boolean doInBackground(Object[] parms)
        {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                String uri = null;

                boolean keepCached = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // The playlist and service are read once into locals so the loop works with the
                // same objects throughout.
                final Playlist list = activity.playlist;
                final AudioService audioService = activity.audioService;

                if (audioService != null)
                {
                    boolean playing = list.isSameAs(audioService.getPlaylist());

                    AudioItem current = null;

                    if (playing)
                    {
                        current = audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service is not playing this list the empty item is used for
                        // comparison, so the current-track checks below are made against it rather
                        // than against the service's item.
                        current = AudioItem.empty();
                    }

                    int count = list.size();

                    for (int i = 0; i < count; ++i)
                    {
                        // Checked before every item so that onStop's cancel(true) ends the loop
                        // promptly.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = list.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;

                            boolean isCurrent = item.matches(current);

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // Example: a record marked completed while keepCached is false is
                                // reset; with keepCached true it is reset only if its file is
                                // missing.
                                if (cacheItem.completed && !(keepCached && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setCompleted(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED record with auto-download on is enqueued again only
                                // when the item is downloadable and not a live stream; other
                                // states fall through to the stale-status check.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.enqueueDownload(item.uri, false, false);
                                    }
                                }
                                else
                                {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    {
                                        if (!playing || !isCurrent)
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            // Runs whether or not a cache record existed, so the current row gets
                            // a status even on first play.
                            if (playing)
                            {
                                if (isCurrent)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        if (audioService.isStreaming())
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            updated = true;
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            updated = true;
                                        }
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the completed flags can be reconciled.
                    int count = list.size();

                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = list.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.completed && !(keepCached && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setCompleted(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null && activity.cacheService == null)
                {
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // A cancelled task does not touch the list, because onStop cancels it when the screen
            // leaves view.
            if (!isCancelled())
            {
                if (updated)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Each time the menu opens, the shuffle and repeat submenu items matching the persisted modes
     * are checked, so the radio groups follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                MenuItem modeMenuItem = null;

                int id = R.id.shuffle_mode_off;

                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_off;
                }
                else
                {
                    id = R.id.shuffle_mode_on;
                }

                modeMenuItem = shuffleModeMenu.findItem(id);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                MenuItem modeMenuItem = null;

                int id = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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

                modeMenuItem = repeatModeMenu.findItem(id);
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Playback broadcasts from the service; all of them are ignored unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                if ("com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED".equals(action))
                {
                    final String state = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.STATE");
                    intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE", 0);

                    // State names are parsed with valueOf, so the extra must be a PlaybackState
                    // constant name.
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                    switch (s)
                    {
                        case Stopped:
                            // Stopped resets the bar, the time and the buttons, stops blinking,
                            // and blanks the title unless it already shows the no_track
                            // placeholder.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        // Playing calls updateSeekBar, which sets the new maximum and restarts the
                        // progress loop.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Preparing shows the service's now-playing text at once and resets the
                        // bar, since no position exists yet.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Each state change redraws every row so that per-row play state icons follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates apply only while the seek bar is cached; a null field means
                    // onStop has run or updateSeekBar has not yet looked it up.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormat.format(position));
                    }
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = null;

                    text = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track placeholder. Non-empty text is blanked while
                    // the service is stopped and the title already shows something else, so a
                    // stopped player keeps a blank title instead of the old track's.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }

                    setTrackTitle(text);
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mimelor.soundbird.finchsoundbird.broadcast.ERROR".equals(action))
                {
                    // Service errors replace the title text; a missing message leaves the title
                    // unchanged.
                    String msg = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE");

                    if (msg != null)
                    {
                        setTrackTitle(msg);
                    }
                }
            }
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Playlist manager results. LOADED and EXPANDED replace the playlist with the manager's,
     * reapply the persisted modes, reconcile it with the service and rebind the list; LOADED also
     * saves it and restores the seek bar and blinking. NOT_LOADED falls back to expansion, and an
     * ERROR with status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist is replaced, because afterwards it would compare
                // against the new list; true when the service has no playlist or one equivalent to
                // the old list.
                boolean svcPlaylistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio267940_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist moves the new list's cursor onto the track the service
                    // is playing, so the swap does not jump tracks.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is handed back to the manager to be saved.
                    savePlaylist();

                    // A service that had no playlist, or the old one, is switched to the new
                    // instance even if syncServicePlaylist returned early.
                    if (svcPlaylistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same capture as for LOADED: whether the service was on the old list is decided
                // before the swap.
                boolean svcPlaylistIsCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio267940_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (svcPlaylistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress ends on completion whether or not the manager produced a playlist.
                hideRefreshAction();
            }
            else if ("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mimelor.soundbird.finchsoundbird.Audio267940.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is parsed with PlaylistStatus.valueOf; only ERROR_EXPANDING
                // changes the UI.
                final String statusString = intent.getStringExtra("com.mimelor.soundbird.finchsoundbird.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }
}
