/*
 * Fills the owner's track-info fields from the item alone (title and description, with artist,
 * album, year and shoutcast blank), clears the pending task and item, resets scroll, then swaps
 * dialog 3 for dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267931FallbackTrackInfoTask implements Runnable {
	
	private final Audio267931 owner;
	
	
	final AudioItem item;
	
	
	
	
	
	Audio267931FallbackTrackInfoTask(
		final Audio267931 theOwner
		, final AudioItem theItem
	) {
		
		owner = theOwner;
		item = theItem;
			
	}
	
	
	
	
	
	
	
	@Override
	public final void run() {
					
		owner.removeDialog(3);
		owner.pendingTask = null;
		
		owner.pendingItem = null;
							
		owner.trackInfoTitle = item.title;
			
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
					
		owner.trackInfoScrollY = 0;
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
	
	
	
}
// EOF
