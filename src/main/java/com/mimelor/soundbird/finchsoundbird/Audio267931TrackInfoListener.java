package com.mimelor.soundbird.finchsoundbird;

final class Audio267931TrackInfoListener 
	implements TrackInfoListener {
	
	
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
	public final void onTrackInfo(final TrackInfo trackInfo) {
			
		// Clears the previous dialog state before filling fields. A null trackInfo leaves artist,
		// album and year empty.
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
					
		// Fields must be set before refresh and prepare, or the dialog shows stale values.
		owner.refreshTrackInfoFields();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
						
					
	}
	
	
}
// EOF
