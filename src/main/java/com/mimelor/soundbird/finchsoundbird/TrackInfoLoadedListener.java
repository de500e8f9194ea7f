package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the activity's track-info fields for one item from a fetched TrackInfo and shows dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio267947 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio267947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }else{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are set before refreshTrackViews so the views pick up the new values.
        activity.refreshTrackViews();
        activity.showingTrackInfo = true;
        activity.updateTrackInfoLayout();
        activity.showDialog(2);
    }

}
