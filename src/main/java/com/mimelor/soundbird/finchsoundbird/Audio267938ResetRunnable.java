/*
 * Runnable that closes dialog 0x0003, drops the pending track-info task and item, and fills the
 * track-info fields of Audio267938 from the item alone, leaving artist, album, year and shoutcast
 * blank.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267938ResetRunnable implements Runnable {
	final Audio267938 audio;
	final AudioItem item;

	Audio267938ResetRunnable(Audio267938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void run() {
		audio.removeDialog(0x0003);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Every field is set before this call, so the dialog reads the new values.
		audio.showDialog(0x0002);
	}

}
