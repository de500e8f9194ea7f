package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267941ResetRunnable implements Runnable 
{
	final AudioItem item;
	final Audio267941 outer;
	Audio267941ResetRunnable( Audio267941 outer, AudioItem item )
	{
		this.outer = outer;
		this.item  = item;
	}
	
	/**
	 * Shows a long toast, then only the item's title and description, clearing every other field.
	 * Unlike the track info callback, this clears gettingTrackInfo before the fields are filled.
	 */
	@Override
	public final void run() 
	{	
		outer.removeDialog( 3 ); // progress dialog
		
		Toast.makeText( outer
					  , R.string.error_could_not_get_selected_item
					  , Toast.LENGTH_LONG ).show();
		
		outer.trackInfoTask = null;
	
		outer.gettingTrackInfo = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist    = 
		outer.trackInfoAlbum     = 
		outer.trackInfoYear      = 
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.trackInfoScrollY = 0;		
		
		outer.showingTrackInfo = true;
		outer.showDialog( 2 ); // track info dialog
	}
}
