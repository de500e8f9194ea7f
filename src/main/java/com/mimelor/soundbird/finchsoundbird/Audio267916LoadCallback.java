/*
 * Passes a TrackInfoTask outcome to Audio267916. A result goes to showTrackInfo with the item
 * captured at construction. onError stores the returned HTML in lastBadHtml only for codes -3 and
 * -1 and ignores every other code.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267916LoadCallback implements TrackInfoTask.Callback {
  final Audio267916 owner;
  final AudioItem track;

  Audio267916LoadCallback(Audio267916 audio, AudioItem audioItem) {
    this.owner = audio;
    this.track = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackResult result) {
    this.owner.showTrackInfo(this.track, result);
  }

  @Override
  public final void onError(String html, int httpStatus) {
    switch (httpStatus) {
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
        return;
      default:
        return;
    }
  }
}
