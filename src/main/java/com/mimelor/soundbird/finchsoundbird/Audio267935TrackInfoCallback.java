/*
 * Handles metadata passed to handleInfo: it closes dialog 3, copies the item's title and
 * description plus any artist, album and year into the owner's trackInfo fields, clears the
 * pending item and task, then opens dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267935TrackInfoCallback implements AssetInfoCallback {
	
	final Audio267935 owner;
	final AudioItem item;
	
	Audio267935TrackInfoCallback(Audio267935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void handleInfo(AudioMetaData info) {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.getArtist();
			owner.trackInfoAlbum = info.getAlbum();
			owner.trackInfoYear = info.getYear();
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are set before showDialog(2), so the dialog opens with this item's
		// fields.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}
}
