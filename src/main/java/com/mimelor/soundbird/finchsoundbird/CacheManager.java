package com.mimelor.soundbird.finchsoundbird;

/**
 * Application-wide cache manager singleton, created once on first use of {@link Holder#INSTANCE}.
 */
public class CacheManager {

    static class Holder {
        static final CacheManager INSTANCE = new CacheManager();
    }

    private CacheManager() {
    }
}
