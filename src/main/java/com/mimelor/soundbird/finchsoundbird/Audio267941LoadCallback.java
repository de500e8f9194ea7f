package com.mimelor.soundbird.finchsoundbird;

import com.mimelor.soundbird.finchsoundbird.AudioInfoLoader.LoadCallback;

final class Audio267941LoadCallback implements LoadCallback 
{
	final Audio267941 outer;
	final AudioItem item;
	Audio267941LoadCallback( Audio267941 outer, AudioItem item )
	{
		this.outer = outer;
		this.item  = item;
	}
	
	/**
	 * Hands the result to Audio267941 together with the item it was requested for.
	 */
	@Override
	public final void onResult(LoadResult result) 
	{
		Audio267941.handleLoadResult(outer, item, result);
	}
	
	@Override
	public final void onError(String message, int error) 
	{
		// Only error codes -1 and -3 store the message on outer. Other codes are ignored.
		switch (error)
		{
		case -1:
		case -3:
			outer.errorMessage = message;
			break;
		}
	}
}
