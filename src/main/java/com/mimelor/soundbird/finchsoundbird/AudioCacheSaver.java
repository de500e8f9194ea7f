/*
 * Runs on the IntentService worker thread. It takes the cache map and the file name from the
 * intent, writes the map into an app-private file, and broadcasts SAVED or ERROR with that same
 * name so the requester can tell which save ended.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes AudioCacheService's AudioCacheMap (extra AUDIO_CACHE) to an app-private file (extra
 * FILENAME) and broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = BROADCAST_SAVED;
        // MODE_PRIVATE replaces any earlier file of that name. Try-with-resources flushes and
        // closes the stream before the broadcast, and an IOException while closing also turns the
        // result into ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent i = new Intent(action);
        // An intent's categories must all appear in a receiver's filter, so only filters that list
        // CATEGORY_DEFAULT get this broadcast.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }
}
