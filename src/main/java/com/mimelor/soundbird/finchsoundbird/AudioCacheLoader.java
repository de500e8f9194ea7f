package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file (extra FILENAME, app-private) for AudioCacheService and broadcasts
 * LOADED with the AudioCacheMap, or ERROR. A file not saved yet loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        AudioCacheMap cache = new AudioCacheMap();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        i.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
        sendBroadcast(i);
    }
}
