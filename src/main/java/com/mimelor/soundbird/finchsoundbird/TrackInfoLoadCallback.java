package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Audio267946 outer;
	final AudioItem item;

	TrackInfoLoadCallback(Audio267946 prnt, AudioItem track) {
		this.outer = prnt;
		this.item = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audio267946.access$5100(outer);
		outer.trackInfoTitle = item.title;
		// A null info still shows the dialog, with blank artist, album and year instead of values
		// from an earlier track.
		if(info != null){
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}else{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio267946.access$4900(outer);
		outer.showingTrackInfo = true;
		Audio267946.access$5300(outer);
		outer.showDialog(2);
	}
}
