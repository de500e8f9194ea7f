/*
 * Runnable that closes the owner's dialog 3, then shows a long toast saying the track info could
 * not be fetched.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio267936 owner;

	TrackInfoErrorTask(Audio267936 audio267936) {
		this.owner = audio267936;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
