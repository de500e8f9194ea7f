/*
 * Fills the activity's track-info fields for one AudioItem with its title and description and
 * blank artist, album, year and shoutcast values, clears the pending lookup task and item, resets
 * the scroll position, then replaces dialog 3 with dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267947ShowTrackInfoRunnable implements Runnable {
	final Audio267947 activity;
	final AudioItem item;

	Audio267947ShowTrackInfoRunnable(Audio267947 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.gettingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
