/*
 * Queues download requests on the IntentService worker thread and handles them one at a time.
 * CANCEL intents also pass through onStartCommand on the main thread, which puts their uri into a
 * static synchronized set at once. The copy loop of the running download checks that set before
 * each block. When the queued CANCEL intent itself is handled later, it only clears the mark it
 * left. The result goes out as broadcasts that carry FROM_URI, so AudioCacheService can match each
 * result to its entry.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a web file (extra FROM_URI) to TO_PATH for AudioCacheService, one at a time: an HTTP
 * GET with the ACCEPT_HEADER, refused when the reply's type is one of UNACCEPTABLE_MIME_TYPES.
 * The file is written under a temporary name and renamed when complete; an existing file is
 * kept unless OVERWRITE. Broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY), CANCELLED or
 * ERROR (with ERROR_MESSAGE). CANCEL with FROM_URI stops that download at its next block.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mimelor.soundbird.finchsoundbird.FileDownloader.action.CANCEL";
    public static final String EXTRA_ACCEPT_HEADER = "com.mimelor.soundbird.finchsoundbird.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mimelor.soundbird.finchsoundbird.extra.UNACCEPTABLE_MIME_TYPES";

    public static final String BROADCAST_DOWNLOADING = "com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.FileDownloader.broadcast.ERROR";

    /** Uris whose download is to stop; set at once, not after the downloads queued before. */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs when the intent arrives, before it waits in the queue behind a running
        // download, which is what lets a cancel take effect during that download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // super queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it was for has ended by now
            cancelled.remove(from);
            // Leaving the mark in place would stop a later download of the same uri before its
            // first block.
            return;
        }
        String to = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File file = new File(to);
        // An existing file without OVERWRITE skips the request and is reported as DOWNLOADED
        // straight away.
        if (intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !file.exists()) {
            // Data is written to "<to>.part", so the final name only ever holds a complete file.
            File part = new File(to + ".part");
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(from).openConnection();
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Only 200 counts as success; any other code, such as 404, becomes an ERROR
                // carrying the code and message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (type != null && refused != null
                        && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Not an audio file: " + type);
                }
                sendBroadcast(result(BROADCAST_DOWNLOADING, from).putExtra(AudioCacheService.EXTRA_TO_PATH, to));
                boolean stopped = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // remove both checks for a cancel and consumes it, and the check runs before
                    // each read of up to 8192 bytes. A cancel that arrives before the first read
                    // stops the download with an empty part file.
                    while (!(stopped = cancelled.remove(from)) && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                if (stopped) {
                    // A cancelled download leaves neither the part file nor the target, and sends
                    // CANCELLED rather than DOWNLOADED.
                    part.delete();
                    sendBroadcast(result(BROADCAST_CANCELLED, from));
                    return;
                }
                // If the rename fails, the download is reported as an ERROR and the part file is
                // deleted in the catch.
                if (!part.renameTo(file)) {
                    throw new IOException("Unable to write " + to);
                }
            } catch (IOException e) {
                part.delete();
                sendBroadcast(result(BROADCAST_ERROR, from)
                        .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
                return;
            } finally {
                if (connection != null) {
                    // Runs after success, cancel and error alike, including the early returns.
                    connection.disconnect();
                }
            }
        }
        // Reached after a finished download or a kept existing file; AUTOPLAY is passed through so
        // AudioService can start the track.
        sendBroadcast(result(BROADCAST_DOWNLOADED, from)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, to)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
    }

    private static Intent result(String action, String from) {
        // Every result carries FROM_URI and CATEGORY_DEFAULT, so only receivers whose filters list
        // that category get it.
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        return i;
    }
}
