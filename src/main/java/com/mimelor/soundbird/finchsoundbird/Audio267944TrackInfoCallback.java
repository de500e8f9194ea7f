package com.mimelor.soundbird.finchsoundbird;

final class Audio267944TrackInfoCallback implements AssetInfoCallback {
    final /* synthetic */ Audio267944 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio267944TrackInfoCallback(Audio267944 audio267944, AudioItem audioItem) {
        this.this$0 = audio267944;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void handleInfo(AudioMetaData trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.getArtist();
            this.this$0.trackInfoAlbum = trackInfo.getAlbum();
            this.this$0.trackInfoYear = trackInfo.getYear();
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // The title and description always come from the audio item, not from trackInfo.
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before the task is cleared and before the dialog is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.infoTask = null;
        this.this$0.showDialog(2);
    }
}
