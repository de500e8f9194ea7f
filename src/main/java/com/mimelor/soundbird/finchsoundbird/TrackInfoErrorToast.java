/*
 * Runnable that removes dialog 3 from an Audio267945 and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio267945 audio;

	TrackInfoErrorToast(final Audio267945 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
