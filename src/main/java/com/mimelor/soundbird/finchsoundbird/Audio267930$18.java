package com.mimelor.soundbird.finchsoundbird;

final class Audio267930ResetRunnable implements Runnable {
	
	final Audio267930 owner;
	final AudioItem item;
	
	Audio267930ResetRunnable(Audio267930 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/**
	 * Leaves the same state as a null track-info result: only URL and title come from the item,
	 * and every other stream field is empty.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio267930.resetState(owner);
		Audio267930.clearSelection(owner);
		// Fill the dialog values with the item's details only.
		owner.streamUrl = item.url;
		owner.streamContentType = "";
		owner.streamSubtype = "";
		owner.streamDescription = "";
		owner.streamComment = "";
		owner.streamTitle = item.title;
		Audio267930.updateViews(owner);
		owner.streamEditPending = true;
		owner.showDialog(2);
	}
}
