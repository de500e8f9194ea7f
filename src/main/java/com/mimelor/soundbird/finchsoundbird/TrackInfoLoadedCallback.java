/*
 * Copies loaded track metadata, with the item's own title and description, into the Audio267940
 * fields and replaces progress dialog 3 with info dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoLoadedCallback implements AssetInfoCallback {
    final Audio267940 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio267940 pAudio, AudioItem pItem) {
audio=pAudio;
item=pItem;
    }

    @Override
    public final void handleInfo(AudioMetaData trackInfo) {
        audio.removeDialog(3);
        audio.pendingItem = null;

        // Save the info
        audio.trackTitle = item.title;

        // A null trackInfo gives blank artist, album and year instead of nulls, the same values
        // TrackInfoFallbackTask sets.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.getArtist();
            audio.trackAlbum = trackInfo.getAlbum();
            audio.trackYear = trackInfo.getYear();
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;

        // Show track info
        audio.trackScrollY = 0;
        audio.showingTrackInfo = true;
        // trackInfoTask is cleared only after every field is filled, just before dialog 2 opens.
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }
}
