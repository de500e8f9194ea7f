package com.mimelor.soundbird.finchsoundbird;

final class TrackLoadCallback implements TrackLoader.TrackCallback {

	final Audio267946 outer;
	final AudioItem item;

	TrackLoadCallback(Audio267946 prnt, AudioItem track) {
		this.outer = prnt;
		this.item = track;
	}

	@Override
	public final void onResult(TrackResult result) {
		Audio267946.access$3100(outer, item, result);
	}

	@Override
	public final void onFailure(String html, int exceptionType) {
		// Only exception types -1 and -3 keep the failing HTML; other failures are ignored.
		switch (exceptionType) {
		case -1:
		case -3:
			outer.lastBadHtml = html;
			break;
		}
	}
}
