/*
 * Opens dialog 2 for one item with only its title and description. It first closes dialog 3 and
 * clears trackInfoTask and gettingTrackInfoItem, then blanks artist, album, year and shoutcast and
 * resets the scroll to 0.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267946TrackInfoFallback implements Runnable {

	final Audio267946 outer;
	final AudioItem item;

	Audio267946TrackInfoFallback(Audio267946 prnt, AudioItem track) {
		this.outer = prnt;
		this.item = track;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.gettingTrackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
