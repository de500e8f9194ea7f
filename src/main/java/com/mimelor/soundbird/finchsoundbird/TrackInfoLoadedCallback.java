package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the activity's track info fields for one item, then replaces dialog 3 with dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio267940 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio267940 pAudio, AudioItem pItem) {
audio=pAudio;
item=pItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio267940.access$5100(audio);

        // Save the info
        audio.trackInfoTitle = item.title;

        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, and are blank strings when it is null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // Show track info
        Audio267940.access$4900(audio);
        audio.showingTrackInfo = true;
        Audio267940.access$5300(audio);
        audio.showDialog(2);
    }
}
