package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the track info fields from the result and the item, then shows dialog 2.
 */
final class TrackInfoReadyListener implements AssetInfoCallback {
	final Audio267945 audio;
	final AudioItem item;

	TrackInfoReadyListener(final Audio267945 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	};

	@Override
	public final void handleInfo(AudioMetaData trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// A null AudioMetaData still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		};
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
