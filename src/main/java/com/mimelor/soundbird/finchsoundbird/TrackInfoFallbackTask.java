package com.mimelor.soundbird.finchsoundbird;

/**
 * A {@link Runnable} task that can be used to schedule an immediate fallback
 * UI update to show track info without artist, album or year.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio267940 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio267940 pAudio, AudioItem pItem) {
audio=pAudio;
item=pItem;}

    /**
     * When the runnable is executed immediately update the user interface
     * to show a dialogue with the track information available without artist,
     * album or year.
     */
    @Override
    public final void run() {
        // Unlike TrackInfoLoadedCallback, trackInfoTask is cleared here before the fields are
        // filled and before trackScrollY is reset.
        audio.removeDialog(3);
        audio.pendingItem = null;
        audio.trackInfoTask = null;

        // Show track info without artist, album or year
        audio.trackTitle = item.title;
        // These are the same blanks TrackInfoLoadedCallback uses for a null AudioMetaData, so both
        // paths fill dialog 2 alike.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        // Show fallback track info
        audio.trackScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
