package com.mimelor.soundbird.finchsoundbird;

/**
 * The statistics of a live SHOUTcast stream, the seven values of its 7.html status page:
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * song title.
 */
final class TrackResult {

    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: non-zero while a source feeds the stream. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** "No statistics"; callers compare results with this one object by reference. */
    static TrackResult empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the page names none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
