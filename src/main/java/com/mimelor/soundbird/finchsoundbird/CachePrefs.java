package com.mimelor.soundbird.finchsoundbird;

import android.preference.PreferenceManager;

/**
 * The audio cache settings, read from the app's default SharedPreferences. Both are on unless
 * the user turns them off.
 */
public class CachePrefs {

    static final String KEY_ENABLED = "audio_cache_enabled";
    static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

    /** Tracks may be kept in the cache. */
    public static boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(KEY_ENABLED, true);
    }

    /** Queued downloads are started again. */
    public static boolean isAutoDownloadEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean(KEY_AUTO_DOWNLOAD, true);
    }
}
