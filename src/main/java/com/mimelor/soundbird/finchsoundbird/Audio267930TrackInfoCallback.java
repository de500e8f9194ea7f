package com.mimelor.soundbird.finchsoundbird;

final class Audio267930TrackInfoCallback implements AssetInfoCallback {
	
	final Audio267930 owner;
	final AudioItem item;
	
	Audio267930TrackInfoCallback(Audio267930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void handleInfo(AudioMetaData trackInfo) {
		owner.removeDialog(3);
		owner.pendingTrackInfoItem = null;
		owner.trackInfoDescription = item.description;
		// A null trackInfo still opens dialog 2, with empty artist, album and year.
		// Description and title always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		} else {
			// Empty values
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoTitle = item.title;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.infoTask = null;
		owner.showDialog(2);
	}
}
