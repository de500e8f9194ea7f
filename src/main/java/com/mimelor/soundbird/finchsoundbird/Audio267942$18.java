package com.mimelor.soundbird.finchsoundbird;

/**
 * Fallback that replaces dialog 3 with dialog 2 showing only the item's title and URL, with every
 * other field blank.
 */
final class Audio267942$18 implements Runnable {

    final Audio267942 owner;
    final AudioItem item;

    Audio267942$18(Audio267942 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio267942.access$5100(owner);
        Audio267942.access$5300(owner);
        owner.dialogTitle = this.item.title;
        owner.dialogArtist = "";
        owner.dialogAlbum = "";
        owner.dialogGenre = "";
        owner.dialogComment = "";

        owner.dialogUrl = this.item.url;
        Audio267942.access$4900(owner);

        owner.trackInfoShown = true;
        owner.showDialog(2);

    }

}
