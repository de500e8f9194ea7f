package com.mimelor.soundbird.finchsoundbird;

/**
 * Told each time a cache entry's state is set.
 */
public interface StatusListener {

    void onStatusChanged(String from, CacheItem.CacheState status);
}
