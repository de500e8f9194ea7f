package com.mimelor.soundbird.finchsoundbird;

/**
 * Shows track info from the item's own title and description only. The fetched fields are left
 * blank.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio267947 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio267947 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoViews();
		activity.updateTrackInfoLayout();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
