package com.mimelor.soundbird.finchsoundbird;

/**
 * Fallback that shows dialog 2 with only the title and description. All other fields are blank.
 */
final class Audio267916ResetRunnable implements Runnable {
  final /* synthetic */ Audio267916 this$0;
  final /* synthetic */ AudioItem val$mainTrack;

  Audio267916ResetRunnable(Audio267916 audio, AudioItem audioItem) {
    this.this$0 = audio;
    this.val$mainTrack = audioItem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    // Here the lookup is cleared before the fields are filled in.
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$mainTrack.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$mainTrack.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
