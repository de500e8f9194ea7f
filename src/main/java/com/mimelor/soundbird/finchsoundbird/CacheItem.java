package com.mimelor.soundbird.finchsoundbird;

/**
 * One entry of the audio cache: the track's cache or play state, whether its file is complete,
 * and the file's name in the cache folder.
 */
public class CacheItem {

    /** Where a track stands: its download, or its playback as the activities show it. */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean completed;
    public String path = "";
    public int priority;
    public int code;

    /** The item that stands for "not in the cache", never null. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
