/*
 * Fills the activity's track-info fields from the captured item and the read tags, then opens
 * dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267923TrackInfoCallback implements AssetInfoCallback {
    final Audio267923 outer;
    final AudioItem item;

    Audio267923TrackInfoCallback(final Audio267923 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void handleInfo(final AudioMetaData info) {
        // Dialog 3 is removed first and dialog 2 is shown last, after every field is set, so
        // it opens with this item's values.
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null info gives empty artist, album and year, never null, so nothing from a previously
        // shown track remains.
        if (info != null) {
            outer.trackInfoArtist = info.getArtist();
            outer.trackInfoAlbum = info.getAlbum();
            outer.trackInfoYear = info.getYear();
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is cleared in both branches, and the scroll offset is reset to 0 before
        // dialog 2 opens.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.infoTask = null;
        outer.showDialog(2);
    }
}
