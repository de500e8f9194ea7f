package com.mimelor.soundbird.finchsoundbird;

final class Audio267944ResetRunnable implements Runnable {
    final /* synthetic */ Audio267944 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio267944ResetRunnable(Audio267944 audio267944, AudioItem audioItem) {
        this.this$0 = audio267944;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        // Unlike the track-info callback, the task is cleared here before showingTrackInfo and the
        // fields are set.
        this.this$0.infoTask = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // Only the audio item's title and description are shown. Every other field is blanked.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
