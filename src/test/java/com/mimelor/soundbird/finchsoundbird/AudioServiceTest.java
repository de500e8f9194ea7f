/*
 * Drives AudioService through the intents its activities send, with ShadowMediaPlayer standing in
 * for playback. Every source lasts LENGTH ms, and BAD_STREAM fails 100 ms into play. A registered
 * receiver turns each broadcast into a string in events: the action's last part, then its extra
 * values in key order. Commands go through onStartCommand, then the main looper is drained or its
 * clock advanced, so player callbacks and broadcasts arrive before the asserts. The tests check
 * the order of these events and the state of the service and playlist.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mimelor.soundbird.finchsoundbird.";
    private static final int LENGTH = 1000;
    /**
     * Port 9 is never contacted; the media info provider decides this source's behaviour by its
     * string.
     */
    private static final String BAD_STREAM = "http://127.0.0.1:9/stream";

    private final List<String> events = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source lasts LENGTH ms and prepares at once; BAD_STREAM fails while playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(LENGTH, 0);
            if (ds.equals(DataSource.toDataSource(BAD_STREAM))) {
                // The error is raised 100 ms into playback, with what 1 and extra 0.
                info.scheduleErrorAtOffset(100, 1, 0);
            }
            return info;
        });
        // The receiver filter the activities register.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String a : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips P plus the ten characters of "broadcast.", so an action ending in
                // broadcast.STATE_CHANGED is recorded as "STATE_CHANGED".
                StringBuilder s = new StringBuilder(intent.getAction().substring(P.length() + 10));
                Bundle extras = intent.getExtras();
                // Sorting the keys keeps the order of several extras stable; with no extras only
                // the action name is recorded.
                for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
                    // The player type extra is left out of the recorded text.
                    if (!key.equals(P + "extra.PLAYER_TYPE")) {
                        s.append(' ').append(extras.get(key));
                    }
                }
                events.add(s.toString());
            }
        }, filter);

        // Bound the way the activities bind, then handed a playlist.
        AudioService created = Robolectric.setupService(AudioService.class);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder's serviceRef must lead back to the same service object that was created.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        assertSame(created, service);
        hand(asset("chirp_a.wav", "Chirp A"), asset("chirp_b.wav", "Chirp B"), asset("chirp_c.wav", "Chirp C"));
        service.startIndex = 0;
        service.setAutoPlay(false);
    }

    private static AudioItem asset(String file, String title) {
        return new AudioItem(file, title, "", AudioItem.TrackType.ASSET);
    }

    /** Hands the service a new list of these tracks, from the sounds folder. */
    private void hand(AudioItem... items) {
        // Each call hands the service a fresh playlist whose assets are looked up in the sounds
        // folder.
        playlist = new Playlist("id", "Birds", Arrays.asList(items));
        playlist.folder = "sounds";
        service.setPlaylist(playlist);
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra; draining afterwards lets preparation and
     * its broadcasts finish.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the clock lets the shadow player reach a track's end or its scheduled error.
     */
    private void elapse(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesSeeksResumesAndStopsAnAssetTrack() {
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Chirp B",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(LENGTH, service.getDuration());
        assertEquals("Chirp B", service.getNowPlayingText());

        events.clear();
        send(service.getPauseAction(), -1);
        // The seek happens while paused; idle() delivers its completion, which broadcasts
        // POSITION_CHANGED 400.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        // Play on the paused track resumes it where it stands.
        send(service.getPlayAction(), 1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "POSITION_CHANGED 400", "STATE_CHANGED Playing"), events);
        assertEquals(400, service.getPosition());

        events.clear();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
        assertTrue(service.isStopped() && !service.hasTrack());
        // With no track, position and duration read as -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertEquals("", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenRepeatingAll() {
        send(service.getPlayAction(), 2);
        events.clear();
        // The last track of three with repeat OFF: next leaves the index at 2 and broadcasts
        // nothing.
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(events.isEmpty());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // In ALL_TRACKS mode, next from index 2 wraps to 0 and previous from 0 wraps back to 2.
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(2), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        // With repeat OFF, previous on the first track stays on it and keeps playing.
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionAdvancesRepeatsOneTrackOrStopsAtTheEnd() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        // In ONE_TRACK mode, finishing track 0 after LENGTH ms starts track 0 again.
        elapse(LENGTH);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 1);
        // With repeat OFF, finishing track 1 moves on to track 2.
        elapse(LENGTH);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Past the last track in OFF mode: a one-track list stops there.
        hand(playlist.getItem(2));
        send(service.getPlayAction(), 0);
        events.clear();
        elapse(LENGTH);
        // The only event at the end is Stopped. The current item clears, but the playlist index
        // stays at 0.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), events);
        assertNull(service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void trackThatCannotBeOpenedOrFailsWhilePlayingSendsErrorAndStops() {
        hand(asset("missing.wav", "Gone"),
                new AudioItem(BAD_STREAM, "Radio", "", AudioItem.TrackType.LIVE_STREAM));
        // An asset that cannot be opened sends Stopped first and then the ERROR with the track
        // title.
        send(service.getPlayAction(), 0);
        assertEquals("ERROR Unable to play Gone", events.get(events.size() - 1));
        assertEquals("STATE_CHANGED Stopped", events.get(events.size() - 2));
        assertTrue(service.isStopped());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.isStreaming());
        events.clear();
        // 200 ms passes the 100 ms error offset. The stream then stops with the same
        // Stopped-then-ERROR order, and the playlist index stays on the stream's row.
        elapse(200);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Radio"), events);
        assertEquals(1, playlist.getCurrentIndex());
        assertFalse(service.hasTrack());
    }
}
