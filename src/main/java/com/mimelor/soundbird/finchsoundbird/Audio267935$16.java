package com.mimelor.soundbird.finchsoundbird;

final class Audio267935$16 implements MetadataFetchTask.TrackCallback {
	
	final Audio267935 owner;
	final AudioItem item;
	
	Audio267935$16(Audio267935 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackResult trackInfo) {
		// Passes the item along so the owner knows which entry the track info belongs to.
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatus(final String text, final int status) {
		// Only statuses -3 and -1 keep the text as the last error
		switch (status) {
			case -3:
			case -1:
				// The text replaces any earlier lastError. All other statuses leave lastError
				// unchanged.
				owner.lastError = text;
				return;
			default:
				return;
		}
	}
}
