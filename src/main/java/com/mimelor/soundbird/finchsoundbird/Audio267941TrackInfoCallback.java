package com.mimelor.soundbird.finchsoundbird;

final class Audio267941TrackInfoCallback implements TrackInfoListener
{ 
	final Audio267941 outer;
	final AudioItem item;
    Audio267941TrackInfoCallback( Audio267941 outer, AudioItem item )
    {
 		this.outer = outer;
 		this.item  = item;
    }
    
	/**
	 * Null trackInfo clears artist, album and genre instead of keeping the previous track's
	 * values. The fields are set before displayTrackInfo so it shows them, and loaded is set
	 * before the dialog opens.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) 
	{    					 		
		outer.removeDialog( 3 ); // progress dialog
		
		outer.stopMediaPlayers();
		
		outer.trackTitle = item.title;
		
		if ( trackInfo != null )
		{
			outer.artist  = trackInfo.artist; 
			outer.album   = trackInfo.album;
			outer.genre   = trackInfo.genre;
		}
		else
		{
			outer.artist  =
			outer.album   = 
			outer.genre   = "";
		}
		
		outer.notes = "";
		
		outer.coverUrl = item.coverUrl;				    		

		outer.displayTrackInfo();	
		
		outer.loaded = true;
		outer.muteForm();
		outer.showDialog( 2 ); // track info dialog
	}
}
