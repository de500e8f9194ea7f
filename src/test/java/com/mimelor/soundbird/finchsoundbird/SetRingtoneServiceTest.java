/*
 * Drives SetRingtoneService under Robolectric with an asset track and then a missing one. It
 * checks the last broadcast action, the latest toast, the default sound recorded for the type, and
 * the MediaStore row behind that sound. setSound builds the intent, runs one handleIntent, idles
 * the main looper and reads the newest broadcast. The two calls run in order, so the later asserts
 * see the second call's results.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service with the extras the activities send, and runs it. */
    private String setSound(String uri, int type) {
        // The uri is paired with folder "sounds"; for "chirp_a.wav" the test later compares the
        // ringtone against the asset sounds/chirp_a.wav.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Chirp", "", AudioItem.TrackType.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "sounds")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Idling runs anything queued on the main thread before the broadcasts and toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Earlier calls leave their broadcasts in the list, so only the last entry is this call's;
        // an empty list would throw IndexOutOfBoundsException here.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetTrackBecomesDefaultRingtone_unknownTrackIsAnError() throws IOException {
        assertEquals(SetRingtoneService.RINGTONE_SET, setSound("chirp_a.wav", RingtoneManager.TYPE_RINGTONE));
        assertEquals("Chirp is now your ringtone", ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = app.getAssets().open("sounds/chirp_a.wav");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            // Byte equality shows the ringtone URI leads to a full copy of the asset, not only a
            // row.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        try (Cursor row = app.getContentResolver().query(ringtone, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // RELATIVE_PATH is checked only by prefix, so any subfolder under Ringtones passes,
            // while IS_RINGTONE must be exactly 1.
            assertTrue(row.getString(0).startsWith("Ringtones"));
            assertEquals(1, row.getInt(1));
        }

        // A different type from the first call keeps the null check below from seeing the ringtone
        // set earlier; a failed set must leave no notification default.
        assertEquals(SetRingtoneService.ERROR, setSound("no_such_track.wav", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Unable to set Chirp", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
