package com.mimelor.soundbird.finchsoundbird;

/**
 * Shows dialog 2 with only the item's title and description, with artist, album, year and
 * shoutcast left blank.
 */
final class Audio267935$18 implements Runnable {
	
	final Audio267935 owner;
	final AudioItem item;
	
	Audio267935$18(Audio267935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		owner.resetDialogState();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The fields are assigned before the refresh so the views show this item rather than the
		// previous one.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
