package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the track info fields from the result and the item, then shows dialog 2.
 */
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio267945 audio;
	final AudioItem item;

	TrackInfoReadyListener(final Audio267945 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	};

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		};
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshList();
		audio.showDialog(2);
	}
}
