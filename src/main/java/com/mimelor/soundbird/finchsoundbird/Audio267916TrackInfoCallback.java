package com.mimelor.soundbird.finchsoundbird;

/**
 * Shows dialog 2 with the loaded track info, after dismissing dialog 3.
 */
final class Audio267916TrackInfoCallback implements AssetInfoCallback {
  final /* synthetic */ Audio267916 this$0;
  final /* synthetic */ AudioItem val$mainTrack;

  Audio267916TrackInfoCallback(Audio267916 audio, AudioItem audioItem) {
    this.this$0 = audio;
    this.val$mainTrack = audioItem;
  }

  @Override
  public final void handleInfo(AudioMetaData info) {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$mainTrack.title;
    // A null info still shows the dialog, with blank artist, album and year. Title and description
    // always come from the captured track.
    if (info != null) {
      this.this$0.trackInfoArtist = info.getArtist();
      this.this$0.trackInfoAlbum = info.getAlbum();
      this.this$0.trackInfoYear = info.getYear();
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$mainTrack.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.showDialog(2);
  }
}
