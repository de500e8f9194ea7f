/*
 * Receives one item's track-info lookup result and always passes it to the owner's showTrackInfo,
 * recording the item's uri in lastBadHtml when the result is null or identical to
 * TrackResult.empty(); errors with status -1 or -3 record the failing url instead.
 */
package com.mimelor.soundbird.finchsoundbird;

final class DescribeTrackCallback implements TrackInfoTask.Callback {
	final Audio267936 owner;
	final AudioItem item;

	DescribeTrackCallback(Audio267936 audio267936, AudioItem audioItem) {
		this.owner = audio267936;
		this.item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackResult trackResult) {
		if (trackResult == null || trackResult == TrackResult.empty()) {
			owner.lastBadHtml = item.uri;
		}
		owner.showTrackInfo(item, trackResult);
	}
	
	@Override
	public final void onError(String url, int statusCode) {
		// Remember the url for these error codes
		switch (statusCode) {
		// Any other status code leaves lastBadHtml unchanged and shows nothing.
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
