package com.mimelor.soundbird.finchsoundbird;

/**
 * Fallback that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * with every other field blank.
 */
final class Audio267942ResetRunnable implements Runnable {

    final Audio267942 owner;
    final AudioItem item;

    Audio267942ResetRunnable(Audio267942 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingInfoItem = null;
        owner.trackInfoTask = null;
        owner.infoTitle = this.item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";

        owner.infoDescription = this.item.description;
        owner.infoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }

}
