/*
 * Passes a track-info result and its item to owner.showStreamInfo. On error it stores the message
 * in owner.lastBad7Html only for error types -3 and -1, and ignores the others.
 */
package com.mimelor.soundbird.finchsoundbird;

/**
 * Shows info for a track.
 */

final class Audio267931LoadListener implements TrackInfoTask.Callback {
	
	final Audio267931 owner;
	
	final AudioItem item;
	
	
	
	
	
	Audio267931LoadListener(
		final Audio267931 theOwner
		, final AudioItem theItem
	) {
		owner = theOwner;
		item = theItem;
	}
	
	
	
	
	
	@Override	
	public final void onTrackInfo(final TrackResult result) {
		
		owner.showStreamInfo(item, result); 
		
	}	
	
	
	
	
	
	@Override	
	public final void onError(final String error, final int errorType) {
		
		
		switch ( errorType ) {
			
			case -3 : 
			case -1 : 

				owner.lastBad7Html = error;
				
			
		}
		
	}
	
	


	
	
}
// EOF
