package com.mimelor.soundbird.finchsoundbird;

import android.view.ContextMenu;

/**
 * The cache and playback entries (groups 11-19) the players add to a track's context menu, under
 * the conditions their handlers check: a web file that is not stored can be downloaded, one that
 * is downloading cancelled, a stored one deleted; the row the service is playing from this list
 * can be paused or resumed, stopped and restarted, any other row played.
 */
final class TrackMenuEntries {

    private TrackMenuEntries() {
    }

    /** serviceOnThisRow: the service plays this list, from this row, and has a track. */
    static void add(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
                    AudioService service, boolean serviceOnThisRow) {
        if (item == null) {
            return;
        }
        boolean stored = cache != null && cache.isStored(item.uri);
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (cache != null && cache.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!stored) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (serviceOnThisRow) {
            if (service.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            } else {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
            }
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (stored) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
        }
    }
}
