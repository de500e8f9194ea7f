/*
 * Exercises Audio267922_PlaylistManager, an IntentService, by running single requests directly
 * through send() and reading the broadcasts it sends and the status readStatus returns. The
 * current playlist sits in the manager's static setCurrentPlaylist/getCurrentPlaylist slot, so
 * tests seed it before EXPAND or SAVE and clear it before LOAD. Staleness is driven by the file's
 * last-modified time against EXTRA_MAX_AGE_MILLISECS. The loader and expander are also driven by
 * hand in a cancelled state.
 */
package com.mimelor.soundbird.finchsoundbird;

import static com.mimelor.soundbird.finchsoundbird.Audio267922_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's LOAD, EXPAND, SAVE and CANCEL requests (through Audio267922's manager;
 * a failed load through every id's), and the loader's and expander's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Stored in the app's private files directory, at the path getFileStreamPath returns.
     */
    private static final String FILE = "Audio267922_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs one request on a new manager as Android does; returns the broadcasts' intents. */
    private List<Intent> send(Intent intent, Intent... startFirst) {
        // A fresh manager serves each request, so only static state, such as the current playlist
        // and the stored status, carries over between sends.
        IntentServiceController<Audio267922_PlaylistManager> c =
                Robolectric.buildIntentService(Audio267922_PlaylistManager.class, intent).create();
        // Broadcasts are cleared after create, so only those of this request are returned.
        shadowOf(app).clearBroadcastIntents();
        // startFirst intents, such as CANCEL, reach the manager through onStartCommand before the
        // request is handled, as if they had arrived while it worked.
        for (Intent i : startFirst) {
            c.get().onStartCommand(i, 0, 1);
        }
        // onHandleIntent runs on the test thread, so the work and its broadcasts are done when it
        // returns; destroy then ends the service.
        c.get().onHandleIntent(intent);
        c.destroy();
        return new ArrayList<>(shadowOf(app).getBroadcastIntents());
    }

    private static Intent load(long maxAge) {
        return new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Uses Audio267922's four track arrays and asks for a save afterwards, so a successful expand
     * sends EXPANDED and then SAVED.
     */
    private static Intent expand() {
        return new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio267922_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio267922_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio267922_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio267922_track_types)
                .putExtra(EXTRA_FILENAME, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /** The track-less playlist an activity hands over before EXPAND. */
    private Playlist seed() {
        // Only the key is set, and build gives a playlist with no tracks; after EXPAND the key
        // comes back as EXTRA_PLAYLIST_ID.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.key = "Audio267922/playlist_750575_672437_267922";
        return seed.build();
    }

    /**
     * The status travels as the enum's name in a string extra.
     */
    private static void assertBroadcast(Intent broadcast, String action, PlaylistStatus status) {
        assertEquals(action, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void missingFileIsExpandedSavedThenLoadedFreshUntilStale() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio267922_track_types,
                R.array.Audio267922_track_files));
        // With no file yet, LOAD reports NOT_FOUND both by broadcast and in the stored status.
        assertBroadcast(send(load(DAY)).get(0), BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistStatus.NOT_FOUND);
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));

        // EXPAND works on the current playlist, so the seed is set first.
        setCurrentPlaylist(seed());
        List<Intent> sent = send(expand());
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        assertEquals("Audio267922/playlist_750575_672437_267922",
                sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        // The arrays hold two tracks; the second's file, title and description come from them, and
        // its type makes it an asset.
        assertEquals(2, expanded.size());
        AudioItem second = expanded.getItem(1);
        assertEquals(Arrays.asList("chirp_b.wav", "Chirp B", "Placeholder tone B"),
                Arrays.asList(second.uri, second.title, second.description));
        assertTrue(second.isAsset());
        assertEquals("sounds", expanded.folder);

        // State changed after the expand must survive SAVE and then LOAD.
        expanded.setCurrentIndex(1);
        expanded.playbackState = AudioService.PlaybackState.Paused;
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(BROADCAST_PLAYLIST_SAVED,
                send(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE)).get(0).getAction());
        // Clearing the current playlist makes the next LOAD read the file.
        setCurrentPlaylist(null);
        assertEquals(BROADCAST_PLAYLIST_LOADED, send(load(DAY)).get(0).getAction());
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        // Everything set above, plus the source AUTOMATIC, must come back from the file.
        assertEquals(Arrays.asList("Chirp B", "Placeholder tone B", "sounds", 1,
                        AudioService.PlaybackState.Paused, Playlist.ShuffleMode.SHUFFLE,
                        Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaylistSource.AUTOMATIC),
                Arrays.asList(loaded.getItem(1).title, loaded.getItem(1).description,
                        loaded.folder, loaded.getCurrentIndex(), loaded.playbackState,
                        loaded.shuffleMode, loaded.repeatMode, loaded.source));

        File file = app.getFileStreamPath(FILE);
        // Dating the file one day plus 3600000 ms back puts it past the one-day limit, so LOAD
        // reports STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - DAY - 3600000L));
        assertBroadcast(send(load(DAY)).get(0), BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistStatus.STALE);
        assertEquals(PlaylistStatus.STALE, readStatus(app));
    }

    @Test
    public void emptyFileAndEmptyFilenameAreNotLoadedOrSaved() throws Exception {
        // A zero-byte playlist file makes LOAD report ERROR_LOADING.
        new FileOutputStream(app.getFileStreamPath(FILE)).close();
        assertBroadcast(send(load(0)).get(0), BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistStatus.ERROR_LOADING);
        // So does every id's manager (this one's among them): the load is not left as LOADING.
        for (Class<?> player : PlayerActivityJobsTest.PLAYERS) {
            // Each player's manager class is found by name, and its actions and broadcasts are
            // prefixed with the player's full class name plus .PlaylistManager.
            Class<? extends IntentService> manager =
                    Class.forName(player.getName() + "_PlaylistManager").asSubclass(IntentService.class);
            String prefix = player.getName() + ".PlaylistManager";
            shadowOf(app).clearBroadcastIntents();
            // This LOAD carries no max-age extra.
            Robolectric.buildIntentService(manager, new Intent(prefix + ".action.LOAD")
                    .putExtra(EXTRA_FILENAME, FILE)).create().handleIntent();
            assertBroadcast(shadowOf(app).getBroadcastIntents().get(0),
                    prefix + ".broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
            // readStatus is static and not public, so it is called by reflection with a null
            // receiver.
            Method readStatus = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
            readStatus.setAccessible(true);
            assertEquals(prefix, PlaylistStatus.ERROR_LOADING, readStatus.invoke(null, app));
        }

        // An empty filename brings the general ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertBroadcast(send(new Intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "")).get(0),
                BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING);
        setCurrentPlaylist(seed());
        // SAVE with an empty filename reports ERROR_SAVING in the same way.
        assertBroadcast(send(new Intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "")).get(0),
                BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Intent cancel = new Intent(ACTION_CANCEL);
        setCurrentPlaylist(seed());
        // CANCEL arrives before EXPAND is handled, so the only broadcast is the cancellation;
        // neither EXPANDED nor SAVED is sent.
        List<Intent> sent = send(expand(), cancel);
        assertEquals(1, sent.size());
        assertBroadcast(sent.get(0), BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        // A file is saved first, so the LOAD that follows has data to read; the cancel must still
        // stop it.
        new Playlist.PlaylistLoader(seed()).save(app, FILE);
        assertBroadcast(send(load(0), cancel).get(0), BROADCAST_ERROR,
                PlaylistStatus.CANCELLED_LOADING);

        // What onDestroy and CANCEL do to a loader or expander the worker is running.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED loads nothing and creates no playlist.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(app, FILE);
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(app));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.cancel();
        // The same one-entry array fills all four inputs, and the cancelled expander still builds
        // null.
        String[] one = {"chirp_a.wav"};
        assertNull(expander.expand(one, one, one, one).build());
        assertTrue(expander.isCancelled());
    }
}
