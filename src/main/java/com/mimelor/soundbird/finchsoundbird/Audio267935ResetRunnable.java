package com.mimelor.soundbird.finchsoundbird;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left blank.
 */
final class Audio267935ResetRunnable implements Runnable {
	
	final Audio267935 owner;
	final AudioItem item;
	
	Audio267935ResetRunnable(Audio267935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are assigned before the dialog is shown so it shows this item rather than the
		// previous one.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
