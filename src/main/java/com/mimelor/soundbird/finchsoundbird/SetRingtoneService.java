/*
 * IntentService runs onHandleIntent on a worker thread, one intent at a time. The source stream is
 * opened first, then the target folder, file name and MediaStore columns are derived. The sound is
 * written through the media store on Android Q and later, or to a public folder file that is then
 * registered on older versions. The resulting content uri becomes the default sound. After success
 * or failure, a broadcast is sent and a toast is posted to the main thread.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track (AUDIO_ITEM; an asset under AUDIO_FOLDER, a local file or a downloaded web file
 * in the audio cache) the default ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager type): copies it to the shared Ringtones, Notifications or Alarms folder, adds
 * it to the MediaStore and sets it with RingtoneManager. Tells the user and broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extra keys; AUDIO_ITEM carries a parcelable AudioItem, and the service reads it
     * without a null check, so every intent must include it.
     */
    public static final String AUDIO_ITEM = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mimelor.soundbird.finchsoundbird.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String message;
        String action;
        // The input is closed on every path. A missing source file is a FileNotFoundException, so
        // it takes the IOException branch.
        try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
            // Any type other than alarm or notification goes to the Ringtones folder.
            String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment is kept: "birds/finch.mp3" gives "finch.mp3". It names
            // the copy and supplies the extension used for the MIME type.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // "finch.mp3" gives extension "mp3" and then "audio/mpeg"; an unknown extension gives
            // null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the shared folder
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
                uri = resolver.insert(table, values);
                // A null uri skips the copy, and the check after the branches turns it into an
                // error.
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } else {
                // A failed mkdirs is not checked here; it surfaces when the FileOutputStream below
                // cannot be opened.
                File dir = Environment.getExternalStoragePublicDirectory(folder);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                // One row per file: a track set again replaces its row
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Deleting any row for this path before inserting keeps one row per file when the
                // same track is set again.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                uri = resolver.insert(table, values);
            }
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // A SecurityException from here or from storage access is handled below like an I/O
            // failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = RINGTONE_SET;
            message = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound_set
                    : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound_set
                    : R.string.ringtone_set, item.title);
        } catch (IOException | SecurityException e) {
            action = ERROR;
            message = getString(R.string.unable_to_set_sound, item.title);
        }

        // Receivers match on the action: RINGTONE_SET or ERROR.
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
        final String text = message;
        // The worker thread has no looper for a toast, so it is shown on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The application context is used because the service may already be stopped when
                // this runs.
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies until end of stream; it closes neither stream, since the callers own both.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    /** The track's sound: the asset folder/uri, the cached download of a web file, or the file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder reads the uri from the assets root; folder "sounds" reads
            // "sounds/finch.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        if (item.isDownloadable()) {
            AudioCacheMap cache = new AudioCacheMap();
            // The cached download's path is derived from the uri; if no file is there, the stream
            // fails to open and the request ends in ERROR.
            return new FileInputStream(new File(cache.getPath(), cache.generatePath(item.uri)));
        }
        // Anything else is treated as a local file path.
        return new FileInputStream(item.uri);
    }
}
