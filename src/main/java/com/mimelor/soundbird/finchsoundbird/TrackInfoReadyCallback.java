package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the owner's track info fields for one item and shows the popup dialog.
 */
final class TrackInfoReadyCallback implements AssetInfoCallback {
	final Audio267936 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio267936 audio267936, AudioItem audioItem) {
		this.owner = audio267936;
		this.item = audioItem;
	}
	
	@Override
	public final void handleInfo(AudioMetaData trackInfo) {
		// Remove the dialog
		owner.removeDialog(3);
		owner.trackInfoTask = null;

		// Show the track info details on a dialog
		owner.trackInfoTitle = item.title;
		// A null result shows blanks instead of leaving the previous track's values.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A new lookup always opens scrolled to the top.
		owner.trackInfoScrollY = 0;

		// Show the track info popup
		owner.showingTrackInfo = true;
		// Cleared before showing, as the lookup for this item has ended.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
