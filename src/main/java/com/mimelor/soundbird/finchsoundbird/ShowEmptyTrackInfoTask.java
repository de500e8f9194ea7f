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
		owner.cancelTrackInfoProgress();
		// Here pending removal is cancelled before the fields change, unlike
		// TrackInfoReadyCallback.
		owner.cancelTrackInfoPopupRemoval();
		// Show the track info details on a dialog
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.cleanTrackInfoFields();

		// Show the track info popup
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
