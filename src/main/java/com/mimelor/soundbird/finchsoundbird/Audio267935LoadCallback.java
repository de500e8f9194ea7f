package com.mimelor.soundbird.finchsoundbird;

final class Audio267935LoadCallback implements TrackInfoTask.Callback {
	
	final Audio267935 owner;
	final AudioItem item;
	
	Audio267935LoadCallback(Audio267935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackResult trackInfo) {
		// Passes the item along so the owner knows which entry the track info belongs to.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String text, final int status) {
		// Only statuses -3 and -1 keep the text in lastBadHtml
		switch (status) {
			case -3:
			case -1:
				// The text replaces any earlier lastBadHtml. All other statuses leave lastBadHtml
				// unchanged.
				owner.lastBadHtml = text;
				return;
			default:
				return;
		}
	}
}
