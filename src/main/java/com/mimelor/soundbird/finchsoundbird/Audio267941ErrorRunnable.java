/*
 * Removes dialog 3 from the given activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267941ErrorRunnable implements Runnable 
{ 
	final Audio267941 outer;
	Audio267941ErrorRunnable( Audio267941 outer )
	{
		this.outer = outer;
	}
	
	@Override
	public final void run() 
	{
		outer.removeDialog( 3 ); // progress dialog
		
		Toast.makeText( outer
					  , R.string.unable_to_get_track_info
					  , Toast.LENGTH_LONG ).show(); }
	}
