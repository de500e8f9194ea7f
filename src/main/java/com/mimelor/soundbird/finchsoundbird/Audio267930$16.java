package com.mimelor.soundbird.finchsoundbird;

final class Audio267930LoadCallback implements StreamInfoTask.LoadCallback {
	
	final Audio267930 owner;
	final AudioItem item;
	
	Audio267930LoadCallback(Audio267930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult result) {
		Audio267930.handleLoadResult(owner, item, result);
	}
	
	@Override
	public final void onError(String params, int errorCode) {
		// Only codes -3 and -1 record params on the owner. Any other code leaves errorParams
		// unchanged.
		switch (errorCode) {
		case -3 :
		case -1 :
			owner.errorParams = params;
			break;
		default :
			break;
		}
	}
}
