/*
 * When run, removes dialog 3 from the given Audio267946 and shows a long toast saying track info
 * was unavailable.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267946TrackInfoErrorToast implements Runnable {

	final Audio267946 outerc;

	Audio267946TrackInfoErrorToast(Audio267946 prnt) {
		this.outerc = prnt;
	}

	@Override
	public final void run() {
		outerc.removeDialog(3);
		Toast.makeText(outerc, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
