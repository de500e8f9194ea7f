package com.mimelor.soundbird.finchsoundbird;

final class Audio267930LoadCallback implements TrackInfoTask.Callback {
	
	final Audio267930 owner;
	final AudioItem item;
	
	Audio267930LoadCallback(Audio267930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackResult result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String params, int errorCode) {
		// Only codes -3 and -1 record params on the owner. Any other code leaves lastBadHtml
		// unchanged.
		switch (errorCode) {
		case -3 :
		case -1 :
			owner.lastBadHtml = params;
			break;
		default :
			break;
		}
	}
}
