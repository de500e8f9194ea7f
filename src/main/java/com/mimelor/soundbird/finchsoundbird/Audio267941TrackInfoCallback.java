package com.mimelor.soundbird.finchsoundbird;

final class Audio267941TrackInfoCallback implements AssetInfoCallback
{ 
	final Audio267941 outer;
	final AudioItem item;
    Audio267941TrackInfoCallback( Audio267941 outer, AudioItem item )
    {
 		this.outer = outer;
 		this.item  = item;
    }
    
	/**
	 * Null trackInfo clears artist, album and year instead of keeping the previous track's
	 * values. The fields and showingTrackInfo are set before showDialog( 2 ), which reads them
	 * when it prepares the dialog.
	 */
	@Override
	public final void handleInfo(AudioMetaData trackInfo) 
	{    					 		
		outer.removeDialog( 3 ); // progress dialog
		
		outer.trackInfoTask = null;
		
		outer.trackInfoTitle = item.title;
		
		if ( trackInfo != null )
		{
			outer.trackInfoArtist = trackInfo.getArtist(); 
			outer.trackInfoAlbum  = trackInfo.getAlbum();
			outer.trackInfoYear   = trackInfo.getYear();
		}
		else
		{
			outer.trackInfoArtist =
			outer.trackInfoAlbum  = 
			outer.trackInfoYear   = "";
		}
		
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;				    		

		outer.trackInfoScrollY = 0;	
		
		outer.showingTrackInfo = true;
		outer.gettingTrackInfo = null;
		outer.showDialog( 2 ); // track info dialog
	}
}
