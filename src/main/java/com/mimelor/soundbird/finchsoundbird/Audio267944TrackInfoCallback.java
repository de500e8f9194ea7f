/*
 * Receives loaded track metadata for one audio item, closes dialog 3, fills the owner's track-info
 * fields from the item and the metadata, and shows dialog 2. The title and description always come
 * from the item. Artist, album and year come from the metadata, and shoutcast is always empty.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267944TrackInfoCallback implements AssetInfoCallback {
    final Audio267944 owner;
    final AudioItem item;

    Audio267944TrackInfoCallback(Audio267944 audio267944, AudioItem audioItem) {
        this.owner = audio267944;
        this.item = audioItem;
    }

    @Override
    public final void handleInfo(AudioMetaData trackInfo) {
        this.owner.removeDialog(3);
        this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result sets artist, album and year to empty strings, so no values from an earlier
        // item are left in them.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.getArtist();
            this.owner.trackInfoAlbum = trackInfo.getAlbum();
            this.owner.trackInfoYear = trackInfo.getYear();
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // showingTrackInfo is set before the task is cleared and before the dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.infoTask = null;
        this.owner.showDialog(2);
    }
}
