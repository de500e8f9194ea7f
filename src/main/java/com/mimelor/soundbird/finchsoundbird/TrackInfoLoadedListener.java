package com.mimelor.soundbird.finchsoundbird;

/**
 * Fills the activity's track-info fields for one item from a fetched AudioMetaData and shows dialog 2.
 */
final class TrackInfoLoadedListener implements AssetInfoCallback {
    final Audio267947 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audio267947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void handleInfo(AudioMetaData trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null AudioMetaData still shows the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.getArtist();
            activity.trackInfoAlbum = trackInfo.getAlbum();
            activity.trackInfoYear = trackInfo.getYear();
        }else{
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.gettingTrackInfoItem = null;
        activity.showDialog(2);
    }

}
