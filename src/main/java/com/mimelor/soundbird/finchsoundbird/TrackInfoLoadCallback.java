/*
 * Copies loaded metadata for one track into the Audio267946's track-info fields, clears its
 * pending task and item, then switches from dialog 3 to dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoLoadCallback implements AssetInfoCallback {

	final Audio267946 outer;
	final AudioItem item;

	TrackInfoLoadCallback(Audio267946 prnt, AudioItem track) {
		this.outer = prnt;
		this.item = track;
	}

	@Override
	public final void handleInfo(AudioMetaData info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with blank artist, album and year.
		if(info != null){
			outer.trackInfoArtist = info.getArtist();
			outer.trackInfoAlbum = info.getAlbum();
			outer.trackInfoYear = info.getYear();
		}else{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.gettingTrackInfoItem = null;
		outer.showDialog(2);
	}
}
