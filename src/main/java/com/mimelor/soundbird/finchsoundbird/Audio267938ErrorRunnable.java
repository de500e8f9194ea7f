/*
 * Runnable that removes dialog 0x0003 from the given Audio267938 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267938ErrorRunnable implements Runnable {
	final Audio267938 audio;

	Audio267938ErrorRunnable(Audio267938 audio) {
		this.audio = audio;
	}

    @Override
	public final void run() {
		audio.removeDialog(0x0003);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
