package com.mimelor.soundbird.finchsoundbird;

final class Audio267929ResetRunnable implements Runnable {

    Audio267929ResetRunnable(Audio267929 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the null-trackinfo case, but with only the item's title and
        // description. Here the task is cleared before the fields are set, not after.
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio267929 owner;
    final AudioItem item;
}
