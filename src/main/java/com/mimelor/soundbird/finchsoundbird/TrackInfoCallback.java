/*
 * Fills the owning Audio267922's track-info fields when metadata arrives, then shows them. Title
 * and description always come from the captured AudioItem, and shoutcast is always blanked.
 * Artist, album and year come from the metadata when it is present.
 */
package com.mimelor.soundbird.finchsoundbird;

final class TrackInfoCallback implements AssetInfoCallback {
  final Audio267922 owner;
  final AudioItem track;

  TrackInfoCallback(Audio267922 audio, AudioItem audioItem) {
    this.owner = audio;
    this.track = audioItem;
  }

  @Override
  public final void handleInfo(AudioMetaData info) {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    this.owner.trackInfoTitle = this.track.title;
    // A null info gives empty strings for artist, album and year rather than nulls.
    if (info != null) {
      this.owner.trackInfoArtist = info.getArtist();
      this.owner.trackInfoAlbum = info.getAlbum();
      this.owner.trackInfoYear = info.getYear();
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // The pending item is cleared only after every field is set, just before dialog 2 opens.
    this.owner.gettingTrackItem = null;
    this.owner.showDialog(2);
  }
}
