package com.mimelor.soundbird.finchsoundbird;

final class Audio267930TrackInfoCallback implements TrackInfoCallback {
	
	final Audio267930 owner;
	final AudioItem item;
	
	Audio267930TrackInfoCallback(Audio267930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio267930.resetState(owner);
		owner.streamUrl = item.url;
		// A null trackInfo still opens dialog 2, with empty content type, subtype and description.
		// URL and title always come from the item.
		if (trackInfo != null) {
			owner.streamContentType = trackInfo.contentType;
			owner.streamSubtype = trackInfo.subtype;
			owner.streamDescription = trackInfo.description;
		} else {
			// Empty values
			owner.streamContentType = "";
			owner.streamSubtype = "";
			owner.streamDescription = "";
		}
		owner.streamComment = "";
		owner.streamTitle = item.title;
		Audio267930.updateViews(owner);
		owner.streamEditPending = true;
		Audio267930.clearSelection(owner);
		owner.showDialog(2);
	}
}
