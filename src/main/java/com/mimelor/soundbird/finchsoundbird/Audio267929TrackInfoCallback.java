/*
 * Callback bound to one Audio267929 and one AudioItem. When metadata arrives, it fills the owner's
 * track-info fields, clears the owner's pending item and info task, and shows the info dialog.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267929TrackInfoCallback implements AssetInfoCallback {

    Audio267929TrackInfoCallback(Audio267929 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void handleInfo(AudioMetaData trackinfo)
    {
        // Closes dialog 3 and opens dialog 2 with this item's fields. Title and description always
        // come from the item.
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.getArtist();
            owner.trackInfoAlbum = trackinfo.getAlbum();
            owner.trackInfoYear = trackinfo.getYear();
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast text and the scroll position are reset each time, so nothing from a
        // previously shown item carries over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // infoTask is cleared only after every field is filled in, just before the dialog is
        // shown.
        owner.infoTask = null;
        owner.showDialog(2);
    }

    final Audio267929 owner;
    final AudioItem item;
}
