package com.mimelor.soundbird.finchsoundbird;

/**
 * The audio cache as its users see it: entries keyed by the track's source uri, each with a
 * state, a completed flag and a file in the cache folder.
 */
public interface CacheHolder {

    boolean contains(String from);

    /** The entry exists and its file was completed. */
    boolean isStored(String from);

    /** The entry, or {@link CacheItem#empty()}. */
    CacheItem getItem(String from);

    CacheItem.CacheState getStatus(String from);

    /** The cache folder. */
    String getPath();

    /** The entry's file as an absolute path, or "" when it has none. */
    String getFilePath(String from);

    String getFileName(String from);

    /** A file name for the uri, the same each time for the same uri. */
    String generatePath(String from);

    void setStatusListener(StatusListener listener);

    void setPriority(String from, int priority);

    void setStatusWithCode(String from, int code, CacheItem.CacheState status);

    void setStatus(String from, CacheItem.CacheState status);

    /** Sets the entry's file name (one from {@link #generatePath}). */
    void setPath(String from, String path);

    void setCompleted(String from, boolean completed);
}
