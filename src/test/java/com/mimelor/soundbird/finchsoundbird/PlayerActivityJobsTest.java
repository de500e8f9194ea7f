/*
 * Drives each player activity through its user-facing jobs under Robolectric, one run per class in
 * PLAYERS. setUp creates the real AudioService and AudioCacheService and registers them, so a
 * bindService with the matching intent reaches them. It also starts a local HTTP server for web
 * tracks and a stream status page, and only then opens the player from the start screen. Each test
 * acts on the screen through row taps, buttons, options and context menus, and calls pump() after
 * each step, so posted main-looper work and the service starts it asked for have run before
 * anything is asserted.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every job of the player activities, on each player in PLAYERS: the activity is opened by the
 * intent the start screen fires, and the real AudioService, AudioCacheService, playlist manager
 * and the services they start run as Robolectric runs them (bound services through
 * ShadowApplication, started ones by pump()).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerActivityJobsTest {

    /** The player activities in the build. */
    static final List<Class<? extends AndromoActivity>> PLAYERS = Arrays.asList(
            Audio267922.class, Audio267931.class, Audio267936.class, Audio267937.class,
            Audio267938.class, Audio267940.class, Audio267941.class, Audio267942.class,
            Audio267944.class, Audio267945.class, Audio267946.class, Audio267947.class,
            Audio267916.class, Audio267923.class, Audio267924.class, Audio267929.class,
            Audio267930.class, Audio267935.class);

    /**
     * Each class becomes a one-element argument array for the constructor, and the name pattern
     * {0} labels each run with that class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        List<Object[]> players = new ArrayList<>();
        for (Class<?> player : PLAYERS) {
            players.add(new Object[] {player});
        }
        return players;
    }

    /**
     * Package prefix for the action strings the app's services and managers use, as in P +
     * "audio.action.START" for the audio service's bind intent.
     */
    private static final String P = "com.mimelor.soundbird.finchsoundbird.";
    // Context-menu groups, the same in every player.
    private static final int RINGTONE = 1, SHARE = 4, TRACK_INFO = 6, DOWNLOAD_AND_PLAY = 11,
            DOWNLOAD = 12, DELETE_FILE = 19;

    private final Class<? extends AndromoActivity> player;
    /**
     * Simple class name, e.g. Audio267922; resources and broadcast actions are looked up by it, as
     * in name + "_track_titles".
     */
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private AndromoActivity activity;
    /**
     * Intents passed to bindTo, compared by FilterComparison (action, data, type, component and
     * categories, but not extras), so pump() can tell a recorded bind from a real start.
     */
    private final List<Intent.FilterComparison> bound = new ArrayList<>();
    private HttpServer server;
    /**
     * Code the /7.html handler answers with; a test sets it to 404 and back to reach the status
     * page's failure path.
     */
    private int statusCode = 200;
    /**
     * Counts requests to /7.html, so a test can check that the page is not fetched again after a
     * failure.
     */
    private int statusPageHits;

    public PlayerActivityJobsTest(Class<? extends AndromoActivity> player) {
        this.player = player;
        this.name = player.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        // Every data source reports a 1000 ms duration and prepares without delay, so playback
        // works without real media and a seek to 400 ms lies within the track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(1000, 0));
        // AsyncTask background work runs inline on the calling thread, so its effects are in place
        // once the triggering call and pump() return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any descriptor of one asset is the same data source (for the tags registered below).
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The services are built here, not by the activity, so the tests hold the same instances
        // the activity binds to and can query their state.
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The audio service is reached only by a bind with this action and component; the cache
        // service is reached by a plain component intent.
        bindTo(audio, new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindTo(cache, new Intent(app, AudioCacheService.class));

        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves an eight-byte body for the web-track tests; other paths, such as /other.wav, have
        // no handler here.
        server.createContext("/chirp.wav", exchange ->
                answer(exchange, 200, "audio/wav", new byte[] {'R', 'I', 'F', 'F', 1, 2, 3, 4}));
        // Status page for the stream track; its answer code follows statusCode, and each request
        // is counted.
        server.createContext("/7.html", exchange -> {
            statusPageHits++;
            answer(exchange, statusCode, "text/html",
                    "<html><body>3,1,10,100,2,128,Finch - Song</body></html>".getBytes());
        });
        server.start();
        // Opened last, because opening pumps service starts, and those need the bindings
        // registered above.
        activity = open();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once instead of waiting for open exchanges to finish.
        server.stop(0);
    }

    /** A bindService with this intent connects to this service. */
    private void bindTo(Service service, Intent intent) {
        // Stores the service's own binder, so a bindService with an equal intent is answered with
        // it and its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), service.onBind(intent));
        bound.add(new Intent.FilterComparison(intent));
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        // The type header must be set before sendResponseHeaders, which sends it; the body length
        // fixes Content-Length, and closing the stream ends the exchange.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the player from the start screen, as a tap on its entry does. */
    private AndromoActivity open() {
        // The package's launch intent is handed to StartActivity, as if the launcher had started
        // it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // The screen's list is taken as the first child of its content view.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // The entry text is the player's title resource, e.g. Audio267922_activity_title; every
        // row whose text matches it is clicked.
        String title = app.getString(res(name + "_activity_title", "string"));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(null, i, i);
            }
        }
        // The click must start this player; its intent, with whatever the start screen put in it,
        // is what builds the activity.
        Intent intent = shadowOf(start).getNextStartedActivity();
        assertEquals(player.getName(), intent.getComponent().getClassName());
        AndromoActivity opened = Robolectric.buildActivity(player, intent).setup().get();
        // Runs the service starts the new player asked for while setting up.
        pump();
        return opened;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists.
     */
    private int res(String resName, String type) {
        return app.getResources().getIdentifier(resName, type, app.getPackageName());
    }

    /** Runs every service start the app asked for, as Android would, until none is left. */
    private void pump() {
        for (Intent started; ; ) {
            // The looper is idled before each take, since handling one start can post work that
            // requests more starts; the loop ends only when no start is left.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String cls = started.getComponent().getClassName();
            if (bound.contains(new Intent.FilterComparison(started))) {
                continue; // Robolectric lists a bind among the starts
            } else if (cls.equals(AudioService.class.getName())) {
                // Started services get startId 1 and no flags, delivered to the single instance
                // registered in setUp.
                audio.onStartCommand(started, 0, 1);
            } else if (cls.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other started service is treated as an IntentService and run once on its
                    // intent; an unknown class fails the test.
                    Robolectric.buildIntentService(Class.forName(cls).asSubclass(IntentService.class),
                            started).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Hands the player a playlist of these tracks the way its manager does after EXPAND. */
    private void handOver(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist("test", "Test", Arrays.asList(items));
        // The folder matches the asset path sounds/chirp_a.wav that the track-info test registers
        // metadata for.
        playlist.folder = "sounds";
        // setCurrentPlaylist is a static, non-public method of the player's own manager class, so
        // it is found by name, opened with setAccessible and invoked with a null receiver.
        Method set = Class.forName(player.getName() + "_PlaylistManager")
                .getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        set.invoke(null, playlist);
        // The broadcast has no extras; the playlist itself goes through the static setter above.
        app.sendBroadcast(new Intent(P + name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        pump();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        // Only rows laid out as children are read, each taken as a TextView, in screen order.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(((TextView) list().getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private void tap(int id) {
        // pump() lets the click's service commands and posted UI updates run before the caller
        // checks anything.
        activity.findViewById(id).performClick();
        pump();
    }

    /** The track's context menu, as a long press on its row builds it. */
    private List<Integer> contextMenu(int row, int chooseGroup) {
        // The row's view fills a real menu builder, as a long press would, so the menu holds what
        // the activity offers for that track.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        MenuItem chosen = null;
        // Every item's group is collected; if several items share chooseGroup, the last one is
        // chosen.
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
            if (menu.getItem(i).getGroupId() == chooseGroup) {
                chosen = menu.getItem(i);
            }
        }
        // chooseGroup 0 only lists the offered groups without selecting anything.
        if (chooseGroup != 0) {
            assertNotNull("group " + chooseGroup + " in " + groups, chosen);
            activity.onContextItemSelected(chosen);
            pump();
        }
        return groups;
    }

    private Menu optionsMenu(AndromoActivity of) {
        // Create, then prepare, as Android does before showing the menu, so checked states reflect
        // the current modes.
        Menu menu = new MenuBuilder(of);
        of.onCreateOptionsMenu(menu);
        of.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        activity.onOptionsItemSelected(optionsMenu(activity).findItem(id));
        pump();
    }

    /** Asks for the row's track info; returns the info dialog's view. */
    private View trackInfo(int row) {
        // Android prepares a managed dialog on every showDialog, Robolectric only when it makes it.
        activity.removeDialog(2);
        // Choosing TRACK_INFO shows the info dialog, and the newest dialog is taken to be it.
        contextMenu(row, TRACK_INFO);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsItsPlaylist() {
        // The rows must equal the player's track-title array, in order.
        assertEquals(Arrays.asList(app.getResources().getStringArray(res(name + "_track_titles", "array"))),
                rows());

        // Left before its services connect, the screen lets both bindings go.
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        Robolectric.buildActivity(player, activity.getIntent()).create().start().stop();
        assertEquals(bindings, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void tappingARowPlaysIt() {
        // Row 1 is tapped, then pump() carries the play request through the audio service.
        list().getChildAt(1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(rows().get(1), audio.getCurrentItem().title);
        // The now-playing title on the screen must match the service's current item.
        assertEquals(rows().get(1), text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void pauseStopNextPreviousAndSeek() {
        list().getChildAt(0).performClick();
        pump();
        // From row 0, next moves to row 1 and prev moves back to row 0.
        tap(R.id.next);
        assertEquals(rows().get(1), audio.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals(rows().get(0), audio.getCurrentItem().title);
        tap(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // paused, the time blinks
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Simulates a user drag (fromUser true) to 400 ms, which is within the 1000 ms duration
        // every source reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        pump();
        assertEquals(400, audio.getPosition());
        // While paused, the play button is shown, and tapping it resumes playback.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(audio.isPlaying());
        // Stop is reached through the options menu, not a button.
        option(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void repeatAndShuffleMenuItemsChangeAndKeepTheMode() {
        list().getChildAt(0).performClick();
        pump();
        // Both modes are set through options-menu items while a track plays.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);

        // A newly opened player must show the same modes checked, and the service's playlist must
        // still hold them.
        Menu menu = optionsMenu(open());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void setAsRingtoneFromTheContextMenu() {
        // Storage permission, the write-settings app op and mounted external storage are all in
        // place before RINGTONE is chosen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenu(0, RINGTONE);
        // A default ringtone URI must exist afterwards.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTrack() {
        contextMenu(1, SHARE);
        // The share is an ACTION_SEND activity start whose text contains the row's title.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(rows().get(1)));
    }

    @Test
    public void trackInfoShowsTheTracksDetails() throws Exception {
        // Metadata is keyed to a data source made from the asset's descriptor, offset and length;
        // the transform in setUp reduces any descriptor of it to asset@offset, so the descriptor
        // the app opens finds the same entries.
        AssetFileDescriptor afd = app.getAssets().openFd("sounds/chirp_a.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chirp A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Finch");
        handOver(new AudioItem("chirp_a.wav", "Chirp A", "A short tone", AudioItem.TrackType.ASSET));
        // Title and artist come from the registered metadata; the description comes from the item.
        View info = trackInfo(0);
        assertEquals("Chirp A", text(info, R.id.title_text));
        assertEquals("Finch", text(info, R.id.artist_text));
        assertEquals("A short tone", text(info, R.id.description_text));
    }

    @Test
    public void downloadThenDeleteAWebTrack() throws Exception {
        String chirp = url("/chirp.wav");
        handOver(new AudioItem(chirp, "Web chirp", "", AudioItem.TrackType.URL));
        // DOWNLOAD is chosen, and the menu shown before the download must not offer DELETE_FILE.
        assertFalse(contextMenu(0, DOWNLOAD).contains(DELETE_FILE));
        // The stored copy's path comes from the cache service for the track's URL.
        File file = new File(cache.getFilePath(chirp));
        assertTrue(file.exists());
        // A download alone does not start playback.
        assertTrue(audio.isStopped());

        // With the file stored, the menu offers DELETE_FILE and neither download option.
        List<Integer> offered = contextMenu(0, DELETE_FILE);
        assertFalse(offered.contains(DOWNLOAD) || offered.contains(DOWNLOAD_AND_PLAY));
        assertFalse(file.exists());
        // Once the file is deleted, DOWNLOAD is offered again; group 0 only lists the menu.
        assertTrue(contextMenu(0, 0).contains(DOWNLOAD));
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFile() throws Exception {
        String chirp = url("/chirp.wav");
        // The web chirp is the second row, so download-and-play must start that track, not the
        // first.
        handOver(new AudioItem(url("/other.wav"), "Other", "", AudioItem.TrackType.URL),
                new AudioItem(chirp, "Web chirp", "", AudioItem.TrackType.URL));
        contextMenu(1, DOWNLOAD_AND_PLAY);
        assertTrue(new File(cache.getFilePath(chirp)).exists());
        assertTrue(audio.isPlaying());
        // The current item keeps its web URI, but it is played from the stored file rather than
        // streamed.
        assertEquals(chirp, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception {
        // The rows from the resource arrays are kept to compare after the refresh.
        List<String> expanded = rows();
        handOver(new AudioItem(url("/chirp.wav"), "Web chirp", "", AudioItem.TrackType.URL));
        assertEquals(Arrays.asList("Web chirp"), rows());
        // Refresh must replace the handed-over one-track list with the full expanded playlist
        // again.
        option(R.id.refresh);
        assertEquals(expanded, rows());
    }

    /** Two ids' screens (the subclasses of Audio267944 and it) each play and save their own list. */
    @Test
    public void twoIdsPlayAndSaveTheirOwnPlaylists() throws Exception {
        // The other id is Audio267935 when this player is Audio267944, and Audio267944 otherwise,
        // so the two screens always differ.
        Class<? extends AndromoActivity> other = player == Audio267944.class ? Audio267935.class : Audio267944.class;
        list().getChildAt(0).performClick();
        pump();
        Playlist mine = audio.getPlaylist();
        // The second screen is opened directly by its class and becomes activity, so list() now
        // reads its rows.
        activity = Robolectric.buildActivity(other, new Intent(app, other)).setup().get();
        pump();
        list().getChildAt(0).performClick();
        pump();
        Playlist theirs = audio.getPlaylist();
        // Playing from the second screen must give the audio service a different playlist.
        assertFalse(mine.isSameAs(theirs));
        for (Playlist played : Arrays.asList(mine, theirs)) {
            String id = (played == mine ? player : other).getSimpleName();
            Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            // Each id's playlist is saved as <id>_playlist.json and must load back equal to the
            // one it played.
            saved.load(app, id + "_playlist.json");
            assertTrue(id, played.isSameAs(saved.createPlaylist(app)));
        }
    }

    /** A stream's statistics come from its server; a status page that failed is not asked again. */
    @Test
    public void streamTrackInfoAndItsErrorPaths() throws Exception {
        // The stream is served by the local server, whose /7.html page answers with statusCode;
        // the second track names an asset, gone.wav, that the test never provides.
        handOver(new AudioItem(url("/;stream.mp3"), "Radio", "Live", AudioItem.TrackType.LIVE_STREAM),
                new AudioItem("gone.wav", "Gone", "No such asset", AudioItem.TrackType.ASSET));
        View info = trackInfo(0);
        // With the page answering 200, the title ends with the page's last field and the
        // statistics text shows 128.
        assertTrue(text(info, R.id.title_text).endsWith("Finch - Song"));
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));

        // A 404 from the page makes the dialog fall back to the item's title and hide the
        // statistics.
        statusCode = 404;
        info = trackInfo(0);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        statusCode = 200;
        trackInfo(0);
        // The count is two hits, for the 200 and the 404; the third request does not reach the
        // page.
        assertEquals(2, statusPageHits);

        // For the missing asset, the dialog still shows the item's own title and description.
        info = trackInfo(1);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("No such asset", text(info, R.id.description_text));

        activity.showDialog(3); // as after a restart, with no track to look up
        pump();
        // With no track to look up, a toast appears instead of the dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
