package com.mimelor.soundbird.finchsoundbird;

final class Audio267931TrackInfoListener 
	implements AssetInfoCallback {
	
	
	final Audio267931 owner;
	
	final AudioItem item;

	
	
	
	
	
	Audio267931TrackInfoListener(
		final Audio267931 theOwner	
		, final AudioItem theItem
	) {

		owner = theOwner;
		item = theItem;
		
	}
	
	
	
	
	
	@Override
	public final void handleInfo(final AudioMetaData trackInfo) {
			
		// Clears the pending task before filling fields. A null trackInfo leaves artist,
		// album and year empty.
		owner.removeDialog(3);
		owner.pendingTask = null;
		
		// An empty or missing tag title falls back to the playlist title.
		String title = trackInfo != null ? trackInfo.getTitle() : null;
		owner.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.getArtist();
			owner.trackInfoAlbum = trackInfo.getAlbum();
			owner.trackInfoYear = trackInfo.getYear();
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
					
		// Fields must be set before showDialog(2), or the dialog shows stale values.
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
						
					
	}
	
	
}
// EOF
