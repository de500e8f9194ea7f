/*
 * Handles TrackInfoTask results for one item and passes them to showTrackInfo, recording item.uri
 * in lastBadHtml when the result is null or empty.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267938LoadCallback implements TrackInfoTask.Callback {
	final Audio267938 audio;
	final AudioItem item;

	Audio267938LoadCallback(Audio267938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackResult result) {
		if (result == null || result == TrackResult.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Error codes -1 and -3 record the failing html; any other code is ignored.
		switch (error) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				return;
		}
	}

}
