package com.mimelor.soundbird.finchsoundbird;

/**
 * When track info arrives for one item, this removes dialog 3 and shows dialog 2 filled from that
 * item and the info.
 */
final class AssetHandler implements AssetInfoCallback {

    final Audio267942 owner;
    final AudioItem item;

    AssetHandler(Audio267942 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void handleInfo(final AudioMetaData trackInfo) {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;

        owner.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year so no values carry over from an earlier
        // item. The shoutcast text is always cleared.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.getArtist();
            owner.infoAlbum = trackInfo.getAlbum();
            owner.infoYear = trackInfo.getYear();
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";

        owner.infoDescription = this.item.description;
        owner.infoScrollY = 0;

        // Set before showDialog(2), which builds the dialog at once.
        owner.showingTrackInfo = true;

        owner.trackInfoTask = null;
        owner.showDialog(2);
    }

}
