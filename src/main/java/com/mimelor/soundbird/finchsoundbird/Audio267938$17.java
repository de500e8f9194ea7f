package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the track-info fields for item, then swaps dialog 0x0003 for dialog 0x0002.
 */
final class Audio267938$17 implements TrackInfoListener {
	final Audio267938 audio;
	final AudioItem item;

	Audio267938$17(Audio267938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(0x0003);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year are blanked so no values from a previous
		// track stay visible.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before refreshAdapter and showDialog so both read the new values.
		audio.refreshAdapter();
		audio.showingTrackInfo = true;
		audio.refreshMenuItem();
		audio.showDialog(0x0002);
	}

}
