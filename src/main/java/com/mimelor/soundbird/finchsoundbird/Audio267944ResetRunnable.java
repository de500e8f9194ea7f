/*
 * Closes dialog 3 and shows dialog 2 with track info made only from the item: its title and
 * description. Artist, album, year and shoutcast are set to empty strings. The owner's pending
 * item and info task are cleared before the fields are filled.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267944ResetRunnable implements Runnable {
    final Audio267944 owner;
    final AudioItem item;

    Audio267944ResetRunnable(Audio267944 audio267944, AudioItem audioItem) {
        this.owner = audio267944;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTrackInfoItem = null;
        // Unlike the track-info callback, the task is cleared here before showingTrackInfo and the
        // fields are set.
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset so no earlier position carries over to this item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
