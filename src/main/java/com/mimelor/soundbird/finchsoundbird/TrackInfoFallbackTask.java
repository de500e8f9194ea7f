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
        // Unlike TrackInfoLoadedCallback, access$5300 runs here before the fields are filled and
        // before access$4900.
        audio.removeDialog(3);
        Audio267940.access$5100(audio);
        Audio267940.access$5300(audio);

        // Show track info without artist, album or year
        audio.trackInfoTitle = item.title;
        // These are the same blanks TrackInfoLoadedCallback uses for a null TrackInfo, so both
        // paths fill dialog 2 alike.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Show fallback track info
        Audio267940.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
