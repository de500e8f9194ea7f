/*
 * Passes the outcome of a track-info lookup for one track back to its Audio267946.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267946TrackLoadCallback implements TrackInfoTask.Callback {

	final Audio267946 outer;
	final AudioItem item;

	Audio267946TrackLoadCallback(Audio267946 prnt, AudioItem track) {
		this.outer = prnt;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(TrackResult result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int exceptionType) {
		// Only error types -1 and -3 store the HTML in lastBadHtml; every other type is ignored
		// without feedback.
		switch (exceptionType) {
		case -1:
		case -3:
			outer.lastBadHtml = html;
			break;
		}
	}
}
