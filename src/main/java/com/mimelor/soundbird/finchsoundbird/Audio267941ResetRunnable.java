package com.mimelor.soundbird.finchsoundbird;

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
	 * Shows only the item's title and cover, clearing every other field. Unlike the track info
	 * callback, this mutes the form before displaying.
	 */
	@Override
	public final void run() 
	{	
		outer.removeDialog( 3 ); // progress dialog
		
		outer.stopMediaPlayers();
	
		outer.muteForm();
		
		outer.trackTitle = item.title;
		outer.artist  = 
		outer.album   = 
		outer.genre   = 
		outer.notes   = "";
		outer.coverUrl = item.coverUrl;
		
		outer.displayTrackInfo();		
		
		outer.loaded = true;
		outer.showDialog( 2 ); // track info dialog
	}
}
