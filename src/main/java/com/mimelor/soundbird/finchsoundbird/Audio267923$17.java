package com.mimelor.soundbird.finchsoundbird;

final class Audio267923$17 implements TrackInfoCallback {
    final Audio267923 outer;
    final AudioItem val$item;

    Audio267923$17(final Audio267923 outer, final AudioItem val$item) {
        this.outer = outer;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed first and dialog 2 is shown last, after refreshTrackInfoFields, so
        // it opens with this item's values.
        outer.removeDialog(3);
        outer.clearPendingTrack();
        outer.trackInfoTitle = val$item.title;
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = val$item.description;
        outer.refreshTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.markTrackInfoShown();
        outer.showDialog(2);
    }
}
