/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * which needs the owner to be a Context.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267931TrackInfoErrorTask
	implements Runnable {
	
	
	private final Audio267931 owner;
	
	
	
	Audio267931TrackInfoErrorTask(
		final Audio267931 theOwner
	) {
		
		owner = theOwner;
		
	}
	
	
	
	@Override
	public final void run() {
				
		owner.removeDialog(3);
		
		Toast.makeText(
			owner
			, R.string.unable_to_get_track_info
			, Toast.LENGTH_LONG
		).show();
		
	}
	
	
}
// EOF
