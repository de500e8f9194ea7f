package com.mimelor.soundbird.finchsoundbird;

/**
 * Shows the popup with only the title and description; every other field is blank.
 */
final class ShowEmptyTrackInfoTask implements Runnable {

	final Audio267936 owner;
	final AudioItem item;

	ShowEmptyTrackInfoTask(Audio267936 audio267936, AudioItem audioItem) {
		this.owner = audio267936;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Here the pending item is cleared before the fields change, unlike
		// TrackInfoReadyCallback.
		owner.pendingTrackInfoItem = null;
		// Show the track info details on a dialog
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		// Show the track info popup
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
