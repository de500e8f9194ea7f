package com.mimelor.soundbird.finchsoundbird;

final class Audio267930ResetRunnable implements Runnable {
	
	final Audio267930 owner;
	final AudioItem item;
	
	Audio267930ResetRunnable(Audio267930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Leaves the same state as a null track-info result: only description and title come from the
	 * item, and every other track-info field is empty.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.infoTask = null;
		// Fill the dialog values with the item's details only.
		owner.trackInfoDescription = item.description;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
