/*
 * Runs AudioCacheService against a loopback HTTP server. The server serves a small audio body, and
 * an HTML page with no body. Downloads, loads and saves happen in IntentServices that the cache
 * starts. The test runs each one by hand through runStartedService, in the order they were
 * started, and then drains the main looper. The first test follows one file through QUEUED,
 * DOWNLOADED and delete back to READY, then checks that a 404 and an HTML answer both end in ERROR
 * with no file. The second test persists an entry through one service instance and reads it back
 * through another.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.mimelor.soundbird.finchsoundbird.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The body of /chirp.wav; the stored file must equal it byte for byte.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Written by the server's handler thread during the download, then read once the downloader
     * has run.
     */
    private String acceptHeader;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/chirp.wav", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.createContext("/portal.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A 200 with an HTML type and length -1, meaning no body at all, so only the content
            // type can make this fail.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Runs AsyncTask background work at once on the calling thread; results it posts then wait
        // on the main looper until idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the service the code last started, with its intent parcelled as the system does. */
    private void runStartedService(Class<? extends IntentService> type) {
        // Each call consumes the oldest started intent not yet taken, so the calls must follow the
        // order in which the code started services.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        // A parcel round trip gives the service its extras as the system would deliver them, not
        // as the same in-memory objects.
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Lets extras that hold app classes unparcel with the test's class loader.
        received.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        // handleIntent runs the work synchronously; idle() then delivers anything it posted back
        // to the main thread.
        Robolectric.buildIntentService(type, received).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadCompletesAndDeleteRemovesIt_missingFileOrWebPageIsAnError() throws IOException {
        String chirp = url("/chirp.wav");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class,
                new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, chirp))
                .create().startCommand(0, 1).get();
        assertEquals(CacheState.QUEUED, service.getStatus(chirp));
        runStartedService(FileDownloader.class);
        assertEquals("audio/*", acceptHeader);
        assertEquals(CacheState.DOWNLOADED, service.getStatus(chirp));
        assertTrue(service.isStored(chirp));
        File file = new File(service.getFilePath(chirp));
        // The stored file must lie under the app's cache directory.
        assertTrue(file.getPath().startsWith(app.getCacheDir().getPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));

        // Deleting starts no other service here, so draining the main looper is enough before the
        // checks.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, chirp), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isStored(chirp));
        // After a delete the entry is still known, now READY rather than stored.
        assertEquals(CacheState.READY, service.getStatus(chirp));
        assertEquals(AudioCacheService.BROADCAST_DELETED, lastBroadcast().getAction());

        // A missing file and a web page (say, a wifi login page) are not downloaded
        for (String[] failure : new String[][] {{url("/missing.wav"), "404"}, {url("/portal.wav"), "text/html"}}) {
            service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                    .putExtra(AudioCacheService.EXTRA_FROM_URI, failure[0]), 0, 3);
            runStartedService(FileDownloader.class);
            assertEquals(CacheState.ERROR, service.getStatus(failure[0]));
            assertFalse(service.isStored(failure[0]));
            assertFalse(new File(service.getFilePath(failure[0])).exists());
            Intent error = lastBroadcast();
            assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
            // The error text must name the cause: the 404 status or the text/html type.
            assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(failure[1]));
        }
    }

    /**
     * Only the latest broadcast from the app matters, so the last one in the list is taken.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void cacheFileSavesAndLoadsBack_unsavedFileLoadsEmpty() {
        String uri = url("/chirp.wav");
        // Created without a start intent, so no command runs before the test's own calls.
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // Switching to a cache file starts a loader, which is run before the entry is added.
        first.switchCache("Audio267922_cache.dat");
        runStartedService(AudioCacheLoader.class);
        // These three calls mark the entry as downloaded without any network fetch.
        first.setPath(uri, first.generatePath(uri));
        first.setCompleted(uri, true);
        first.setStatus(uri, CacheState.DOWNLOADED);

        // Switching saves the loaded cache, then loads the other (never saved: empty)
        first.switchCache("Audio267937_cache.dat");
        // The saver was started before the loader, so it must be run first to match the intent
        // queue.
        runStartedService(AudioCacheSaver.class);
        runStartedService(AudioCacheLoader.class);
        assertFalse(first.contains(uri));

        // A new service instance can only see the entry through the file the first one saved.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchCache("Audio267922_cache.dat");
        runStartedService(AudioCacheLoader.class);
        assertTrue(second.isStored(uri));
        assertEquals(CacheState.DOWNLOADED, second.getStatus(uri));
        // The saved file name is the path generatePath made for this URI.
        assertEquals(first.generatePath(uri), second.getFileName(uri));
    }
}
