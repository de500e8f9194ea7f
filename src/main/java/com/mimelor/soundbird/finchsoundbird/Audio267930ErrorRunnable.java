package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267930ErrorRunnable implements Runnable {
	
	final Audio267930 owner;
	
	Audio267930ErrorRunnable(Audio267930 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. No track-info fields are changed.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
