/*
 * Removes the owner's dialog 3, then shows the unable_to_get_track_info string to the user as a
 * long toast.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267935ErrorRunnable implements Runnable {

	final Audio267935 owner;
	
	Audio267935ErrorRunnable(Audio267935 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
