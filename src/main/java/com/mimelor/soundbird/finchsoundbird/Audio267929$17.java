package com.mimelor.soundbird.finchsoundbird;

final class Audio267929$17 implements TrackInfoCallback {

    Audio267929$17(Audio267929 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 and opens dialog 2 with this item's fields. Title and path always come
        // from the item.
        owner.removeDialog(3);
        Audio267929.access$5100(owner);
        owner.infoTitle = item.title;
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            // A null trackinfo clears these fields so values from an earlier track are not shown.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio267929.access$4900(owner);
        owner.infoDialogShown = true;
        Audio267929.access$5300(owner);
        owner.showDialog(2);
    }

    final Audio267929 owner;
    final AudioItem item;
}
