/*
 * Shows dialog 2 for the item with only its title and description; artist, album, year and
 * shoutcast become empty strings and the scroll offset is set to 0.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267923ResetRunnable implements Runnable {
    final Audio267923 outer;
    final AudioItem item;

    Audio267923ResetRunnable(final Audio267923 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTrackInfoItem = null;
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog is built with the new state.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
