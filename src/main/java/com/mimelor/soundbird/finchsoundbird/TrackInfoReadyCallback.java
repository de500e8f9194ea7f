package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the owner's track info fields for one item and shows the popup dialog.
 */
final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio267936 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio267936 audio267936, AudioItem audioItem) {
		this.owner = audio267936;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Remove the dialog
		owner.removeDialog(3);
		owner.cancelTrackInfoProgress();

		// Show the track info details on a dialog
		owner.trackInfoTitle = item.title;
		// A null result shows blanks instead of leaving the previous track's values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Runs after every field is set, so it sees the final values.
		owner.cleanTrackInfoFields();

		// Show the track info popup
		owner.showingTrackInfo = true;
		// Called before showing so a pending removal cannot dismiss the new popup.
		owner.cancelTrackInfoPopupRemoval();
		owner.showDialog(2);
	}
}
