package com.mimelor.soundbird.finchsoundbird;

/**
 * Forwards a loaded result to showTrackInfo; on error it only records the HTML.
 */
final class Audio267938$16 implements StreamInfoTask.LoadCallback {
	final Audio267938 audio;
	final AudioItem item;

	Audio267938$16(Audio267938 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	public final void onLoaded(LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int error) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml; all other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				return;
		}
	}

}
