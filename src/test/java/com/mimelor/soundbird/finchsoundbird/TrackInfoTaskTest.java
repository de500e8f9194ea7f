/*
 * Checks three AsyncTasks that report to callbacks. MetadataFetchTask reads listener statistics
 * and a song title from a status page on the server a stream URL names. AssetInfoTask and
 * RemoteMetadataTask read tags from a file. A local HttpServer answers every path with the status
 * and page fields and records the User-Agent and path, so tests set those fields before each
 * fetch. Background work waits in a PausedExecutorService until run() releases it, and callbacks
 * append results, error strings or null to delivered in arrival order.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Holds mixed entries compared in order: TrackResult or AudioMetaData objects, null, and "url
     * code" strings from onError.
     */
    private final List<Object> delivered = new ArrayList<>();
    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfo(TrackResult result) {
            delivered.add(result);
        }

        @Override
        public void onError(String url, int code) {
            delivered.add(url + " " + code);
        }
    };
    private HttpServer server;
    private int status;
    private String page;
    private String userAgent;
    private String path;

    @Before
    public void setUp() throws Exception {
        // AsyncTask background work runs only on background.runAll(), so each step is in order.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            path = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The status is whatever the test set, 404 included, and the body length is sent as
            // the content length.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String streamUrl() {
        // The stream path ends in ";stream.mp3"; the fetch task requests /7.html on the same host
        // and port instead, as the first test asserts.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /** Runs the one task executed last: its background work, then its main-thread delivery. */
    private void run() {
        // Exactly one task must be pending, so a test that queues none or leaves one behind fails
        // here.
        assertEquals(1, background.runAll());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch(int status, String page) {
        this.status = status;
        this.page = page;
        new MetadataFetchTask(callback).execute(streamUrl());
        run();
    }

    @Test
    public void streamStatisticsComeFromTheStatusPageOfTheStreamsServer() {
        // The body is a comma list of six numbers, then a title that may contain commas and
        // entities; 3,1,10,100,2,128 map in order to currentListeners, online, peakListeners,
        // maxListeners, uniqueListeners and bitrate.
        fetch(200, "<html><body>3,1,10,100,2,128,Bird, The &amp; Finch - Song</body></html>");
        assertEquals("/7.html", path);
        assertTrue(userAgent.startsWith("Mozilla/"));
        TrackResult r = (TrackResult) delivered.get(0);
        assertEquals(1, delivered.size());
        assertEquals("3 1 10 100 2 128", r.currentListeners + " " + r.online + " "
                + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate);
        assertEquals("Bird, The & Finch - Song", r.getSongTitle());
    }

    @Test
    public void failedStatusPagesReportTheirCodeThenNoResultAndCancelledTasksDeliverNothing() {
        fetch(404, "<html><body>3,1,10,100,2,128,Song</body></html>");
        fetch(200, "<html><body>3,1,10,100</body></html>");
        fetch(200, "<html><body>3,x,10,100,2,128,Song</body></html>");
        List<Object> expected = new ArrayList<>();
        // A 404 yields code -1, a four-field body -3 and a non-numeric field -3; each onError is
        // followed by onTrackInfo(null).
        for (int code : new int[] {-1, -3, -3}) {
            expected.add(streamUrl() + " " + code);
            expected.add(null);
        }
        assertEquals(expected, delivered);

        // The result is already back from the background when the task is cancelled.
        delivered.clear();
        // page still holds the last body fetched above; only the status is reset.
        status = 200;
        AsyncTask<String, Void, TrackResult> task = new MetadataFetchTask(callback).execute(streamUrl());
        background.runAll();
        // Cancelling after the background step but before the looper idles must suppress both
        // callbacks.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, delivered.size());

        // A server that cannot be reached may answer later: code -2 and the empty result.
        String url = streamUrl();
        // With the server stopped the connection fails; the test expects code -2, then the shared
        // TrackResult.empty() instance, compared by identity.
        server.stop(0);
        new MetadataFetchTask(callback).execute(url);
        run();
        assertEquals(url + " -2", delivered.get(0));
        assertSame(TrackResult.empty(), delivered.get(1));
    }

    @Test
    public void fileTasksReadTagsForTagCallbacksAndGiveStatisticsCallbacksNoStatistics()
            throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("sounds/chirp_a.wav");
        // Shadow metadata is keyed by the same descriptor, offset and length the asset task reads,
        // so the tags below reach AssetInfoTask.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chirp");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Finch");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Birds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Registering an exception for this path makes the read fail, so the tag callback should
        // get AudioMetaData.empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.mp3"),
                new IllegalArgumentException());
        AssetInfoCallback tags = info -> delivered.add(info);
        new AssetInfoTask(tags).execute(afd);
        run();
        new RemoteMetadataTask(tags).execute("/sdcard/gone.mp3");
        run();
        // Given a TrackInfoCallback, RemoteMetadataTask is expected to deliver
        // TrackResult.empty(), with no statistics.
        new RemoteMetadataTask(callback).execute("/sdcard/song.mp3");
        run();

        AudioMetaData info = (AudioMetaData) delivered.get(0);
        assertEquals("Chirp Finch Birds 2019", info.getTitle() + " " + info.getArtist() + " "
                + info.getAlbum() + " " + info.getYear());
        // No genre was registered, so getGenre stays null.
        assertNull(info.getGenre());
        assertSame(AudioMetaData.empty, delivered.get(1));
        assertSame(TrackResult.empty(), delivered.get(2));
    }
}
