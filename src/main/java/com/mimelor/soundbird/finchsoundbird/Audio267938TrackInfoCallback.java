package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the track-info fields for item, then swaps dialog 0x0003 for dialog 0x0002.
 */
final class Audio267938TrackInfoCallback implements AssetInfoCallback {
	final Audio267938 audio;
	final AudioItem item;

	Audio267938TrackInfoCallback(Audio267938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void handleInfo(AudioMetaData trackInfo) {
		audio.removeDialog(0x0003);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// When trackInfo is null, artist, album and year are blanked so no values from a previous
		// track stay visible.
		if (trackInfo != null) {
			// A file that was read shows its own title; onPrepareDialog shows track_has_no_title
			// when it has none.
			if (trackInfo != AudioMetaData.empty) {
				audio.trackInfoTitle = trackInfo.getTitle();
			}
			audio.trackInfoArtist = trackInfo.getArtist();
			audio.trackInfoAlbum = trackInfo.getAlbum();
			audio.trackInfoYear = trackInfo.getYear();
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are set before showDialog so it reads the new values.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(0x0002);
	}

}
