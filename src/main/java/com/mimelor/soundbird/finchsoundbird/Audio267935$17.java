package com.mimelor.soundbird.finchsoundbird;

final class Audio267935$17 implements TrackInfoCallback {
	
	final Audio267935 owner;
	final AudioItem item;
	
	Audio267935$17(Audio267935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		// removeDialog drops dialog 3 so that the next showDialog(3) builds it again.
		owner.removeDialog(3);
		owner.clearTrackInfoState();
		
		owner.trackTitle = item.title;
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			// With no info, the fields are blanked so values from a previously shown track do not
			// remain.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The views are refreshed before showDialog(2), so the dialog opens with this item's
		// fields.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.resetDialogState();
		owner.showDialog(2);
	}
}
