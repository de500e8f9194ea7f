/*
 * Shows track info on the owning Audio267922 using only the AudioItem's own title and description.
 * It closes dialog 3, clears the owner's metadataTask and gettingTrackItem, blanks artist, album,
 * year and shoutcast, resets the scroll position and opens dialog 2.
 */
package com.mimelor.soundbird.finchsoundbird;

final class AssetErrorRunnable implements Runnable {
  final Audio267922 owner;
  final AudioItem track;

  AssetErrorRunnable(Audio267922 audio, AudioItem audioItem) {
    this.owner = audio;
    this.track = audioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    // Here the lookup is cleared before the fields are filled in.
    this.owner.gettingTrackItem = null;
    this.owner.trackInfoTitle = this.track.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.track.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
