package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoFallback implements Runnable {

	final Audio267946 outer;
	final AudioItem item;

	TrackInfoFallback(Audio267946 prnt, AudioItem track) {
		this.outer = prnt;
		this.item = track;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio267946.access$5100(outer);
		Audio267946.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio267946.access$4900(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
