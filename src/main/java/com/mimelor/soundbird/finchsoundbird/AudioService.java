/*
 * Plays one playlist track at a time through a MediaPlayer that is rebuilt for each new track and
 * released on stop, failure or destroy. Control comes through intents handled by onStartCommand
 * and through bound callers using the public methods; onBind hands out a binder only for START or
 * PLAY. setPlaylist must come first, because play does nothing without a playlist. Every state
 * change goes through setState, which mirrors it into the shared Playlist and broadcasts it. A
 * finished track advances the playlist or stops the service, an error stops it and broadcasts a
 * message, and an AUTOPLAY cache broadcast plays a stored file.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * Plays a playlist's tracks with MediaPlayer: asset files, local files and web URLs. The
 * activities hand it their Playlist object, send it play/pause/stop/next/previous intents and
 * follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped leads to Preparing, then Playing, which alternates with Paused; stop or fail returns
     * to Stopped from any state.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static final String ACTION_START = "com.mimelor.soundbird.finchsoundbird.audio.action.START";
    public static final String ACTION_PLAY = "com.mimelor.soundbird.finchsoundbird.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.mimelor.soundbird.finchsoundbird.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.mimelor.soundbird.finchsoundbird.audio.action.STOP";
    public static final String ACTION_NEXT = "com.mimelor.soundbird.finchsoundbird.audio.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.mimelor.soundbird.finchsoundbird.audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = "com.mimelor.soundbird.finchsoundbird.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.mimelor.soundbird.finchsoundbird.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.mimelor.soundbird.finchsoundbird.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.mimelor.soundbird.finchsoundbird.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.mimelor.soundbird.finchsoundbird.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.mimelor.soundbird.finchsoundbird.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.mimelor.soundbird.finchsoundbird.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.mimelor.soundbird.finchsoundbird.broadcast.ERROR";

    /** The index a play request without TRACK_INDEX, or an auto-play start, begins at. */
    public int startIndex;

    /**
     * Null until setPlaylist is called; until then play, next and previous do nothing and the mode
     * getters return defaults.
     */
    private Playlist playlist;
    /**
     * Null after releasePlayer; when non-null it belongs to currentItem and has this service as
     * its prepared, completion and error listener.
     */
    private MediaPlayer player;
    /** The track loaded into the player; null when stopped. */
    private AudioItem currentItem;
    /** The stored copy of currentItem that plays instead of its uri; null for none. */
    private String storedPath;
    /**
     * Mirrored into playlist.playbackState by setState, so the two agree whenever a playlist is
     * set.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * Passed on in every STATE_CHANGED broadcast. It is updated from EXTRA_PLAYER_TYPE by each
     * bind or action intent and keeps its last value when the extra is missing.
     */
    private int playerType;

    /** Plays a track that the cache reports stored with EXTRA_AUTOPLAY from its stored file. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts that carry AUTOPLAY switch playback; a plain download or cache hit
            // leaves the current track alone.
            if (playlist != null && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                // indexOf may give an index the playlist rejects, and play then returns at once
                // without touching the player.
                play(playlist.indexOf(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)),
                        intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Both cache results are handled by the same receiver, since a track that was already in
        // the cache plays the same way as one that was just downloaded.
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cacheReceiver, filter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        // Binding with any other action returns null, so that client gets no service object.
        if (ACTION_START.equals(action) || ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            return new ServiceBinder<>(this);
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action matches no branch and only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Without TRACK_INDEX the request plays from startIndex; play itself checks that the
            // index is valid.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        } else if (ACTION_START.equals(action)) {
            // START with autoPlay off only starts the service and leaves it Stopped.
            if (autoPlay) {
                play(startIndex);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing is accepted only while Playing; a track still Preparing keeps loading and
            // then starts in onPrepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL tells Playlist that the user skipped; when next returns false the current
            // track keeps going.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // A service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so a late cache broadcast cannot call play on a service being
        // torn down.
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        super.onDestroy();
    }

    private void play(int index) {
        play(index, null);
    }

    /**
     * Plays the playlist's track at the index, from the stored file at path when that is not
     * null. The paused track itself is resumed where it stands.
     */
    private void play(int index, String path) {
        // Without a playlist or with an out-of-range index, nothing changes: not the cursor, the
        // state or the player.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The cursor moves before the resume check, so the playlist points at the requested track
        // in both branches.
        playlist.setCurrentIndex(index);
        // Example: track 3 is paused, and play(3) resumes it at its position with no reload.
        // play(4), or play(3) with a stored path, falls through and loads it anew from the start.
        if (path == null && state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before its replacement is
        // built.
        releasePlayer();
        currentItem = item;
        storedPath = path;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED and the new title are sent before Preparing, so listeners already know the
        // track when the state changes.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        setState(PlaybackState.Preparing);
        try {
            if (path != null) {
                player.setDataSource(path);
            } else if (item.isAsset()) {
                // Asset uris are relative to the playlist folder: folder "birds" with uri
                // "finch.mp3" opens "birds/finch.mp3", and an empty or null folder opens
                // "finch.mp3".
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0
                        ? item.uri : folder + "/" + item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed in every case, including when setDataSource throws.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation goes on in the background; onPrepared starts the player, or onError
            // reports a failure.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure here, such as a missing asset or a bad path or URL, ends in fail(),
            // which leaves the service Stopped.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; the service stays alive while callers are still bound
        // to it.
        stopSelf();
    }

    /** Stops and tells the activities that the current track could not be played. */
    private void fail() {
        // The title is read before stop, because stop clears currentItem and the title would then
        // be "".
        String title = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the track is ready, with no further request needed.
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets Playlist choose the next track after a natural end; if it gives none,
        // playback stops and the service ends.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next track.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Callers holding the same Playlist can read the state there without binding.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very object, so the activity and the service share one cursor and order. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The play position in ms, -1 when unknown. */
    public int getPosition() {
        // hasTrack excludes Preparing and Stopped, so the player is never asked for a position
        // before it is prepared or after it is released.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track length in ms, -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The requested position is broadcast as given, not the position the player lands on.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the web rather than from a file. */
    public boolean isStreaming() {
        // A URL track playing from its stored copy counts as a file, not as a stream.
        return currentItem != null && storedPath == null && currentItem.isWebLink();
    }

    /** A track is loaded and prepared: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The current track's title, "" when there is none. */
    public String getNowPlayingText() {
        // Paired with getNowPlayingText, this is the text that play broadcasts in
        // NOW_PLAYING_TEXT.
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL and OFF; setRepeatMode then does nothing.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** Whether a START intent plays the playlist from startIndex by itself. */
    public void setAutoPlay(boolean autoPlay) {
        // Only the next START intent reads this flag; PLAY intents ignore it.
        this.autoPlay = autoPlay;
    }

    /**
     * These action names are the ones onStartCommand handles, for callers that build intents
     * addressed to this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
