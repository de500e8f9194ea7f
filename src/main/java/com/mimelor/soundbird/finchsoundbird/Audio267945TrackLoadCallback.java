/*
 * Passes a TrackInfoTask's results to an Audio267945 for the item given at construction.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267945TrackLoadCallback implements TrackInfoTask.Callback {
	final Audio267945 audio;
	final AudioItem item;

	Audio267945TrackLoadCallback(final Audio267945 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackResult loadResult) {
		audio.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onError(final String html, final int bufferState) {
		// Only buffer states -1 and -3 keep the HTML in lastBadHtml; any other state is ignored.
		switch (bufferState) {
		    case -1:
		    case -3:
			  audio.lastBadHtml = html;
			break;
		};
	};
}
