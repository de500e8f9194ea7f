package com.mimelor.soundbird.finchsoundbird;

final class Audio267929$18 implements Runnable {

    Audio267929$18(Audio267929 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Fills the same fields as the null-trackinfo case, but with only the item's title and
        // path. Here access$5300 runs before the fields are set, not after.
        owner.removeDialog(3);
        Audio267929.access$5100(owner);
        Audio267929.access$5300(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audio267929.access$4900(owner);
        owner.infoDialogShown = true;
        owner.showDialog(2);
    }

    final Audio267929 owner;
    final AudioItem item;
}
