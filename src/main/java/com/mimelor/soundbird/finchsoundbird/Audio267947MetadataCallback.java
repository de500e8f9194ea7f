/*
 * Passes a TrackInfoTask result for one AudioItem to the Audio267947 activity for display; on
 * error codes -3 and -1 it stores the response text in the activity's lastBadHtml, and any other
 * code is ignored.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267947MetadataCallback implements TrackInfoTask.Callback {
	final Audio267947 activity;
	final AudioItem item;

	Audio267947MetadataCallback(Audio267947 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String response, int errorCode) {
		// keep the failed response for these error codes
		switch (errorCode) {
			case -3:
			case -1:
				activity.lastBadHtml =
						response;
				break;
		}
	}

}
