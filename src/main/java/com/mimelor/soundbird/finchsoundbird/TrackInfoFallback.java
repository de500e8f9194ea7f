/*
 * Runnable that clears the pending track-info request on an Audio267945, fills its track-info
 * fields from the item's title and description with the other text fields blank, then shows dialog
 * 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoFallback implements Runnable {
	final Audio267945 audio;
	final AudioItem item;

	TrackInfoFallback(final Audio267945 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	};

	@Override
  	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
