package com.mimelor.soundbird.finchsoundbird;

/**
 * Metadata callback for one track. The result is shown against the track captured when the
 * callback was created.
 */
final class Audio267916LoadCallback implements TrackInfoTask.Callback {
  final /* synthetic */ Audio267916 this$0;
  final /* synthetic */ AudioItem val$mainTrack;

  Audio267916LoadCallback(Audio267916 audio, AudioItem audioItem) {
    this.this$0 = audio;
    this.val$mainTrack = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackResult result) {
    this.this$0.showTrackInfo(this.val$mainTrack, result);
  }

  @Override
  public final void onError(String html, int httpStatus) {
    // Only statuses -3 and -1 keep the returned HTML in lastBadHtml. Every other error is ignored.
    switch (httpStatus) {
      case -3:
      case -1:
        this.this$0.lastBadHtml = html;
        return;
      default:
        return;
    }
  }
}
