package com.mimelor.soundbird.finchsoundbird;

/**
 * When track info arrives for one item, this removes dialog 3 and shows dialog 2 filled from that
 * item and the info.
 */
final class Audio267942$17 implements TrackInfoListener {

    final Audio267942 owner;
    final AudioItem item;

    Audio267942$17(Audio267942 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio267942.access$5100(owner);

        owner.dialogTitle = this.item.title;
        // A null trackInfo blanks artist, album and genre so no values carry over from an earlier
        // item. The comment is always cleared.
        if (trackInfo != null) {
            owner.dialogArtist = trackInfo.artist;
            owner.dialogAlbum = trackInfo.album;
            owner.dialogGenre = trackInfo.genre;
        } else {
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
            owner.dialogGenre = "";
        }
        owner.dialogComment = "";

        owner.dialogUrl = this.item.url;
        Audio267942.access$4900(owner);

        // Set before showDialog(2), which builds the dialog at once.
        owner.trackInfoShown = true;

        Audio267942.access$5300(owner);
        owner.showDialog(2);
    }

}
