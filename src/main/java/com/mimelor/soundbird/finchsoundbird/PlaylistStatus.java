package com.mimelor.soundbird.finchsoundbird;

/**
 * The step a PlaylistManager last recorded. The names are stored in shared preferences and sent
 * in broadcasts, then read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
