/*
 * Passes track info results for one item to the activity's showTrackInfo. On error codes -1 or -3
 * it stores the message in lastBadHtml and ignores other codes.
 */
package com.mimelor.soundbird.finchsoundbird;

import com.mimelor.soundbird.finchsoundbird.TrackInfoTask.Callback;

final class Audio267941LoadCallback implements Callback 
{
	final Audio267941 outer;
	final AudioItem item;
	Audio267941LoadCallback( Audio267941 outer, AudioItem item )
	{
		this.outer = outer;
		this.item  = item;
	}
	
	@Override
	public final void onTrackInfo(TrackResult result) 
	{
		outer.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String message, int error) 
	{
		switch (error)
		{
		case -1:
		case -3:
			outer.lastBadHtml = message;
			break;
		}
	}
}
