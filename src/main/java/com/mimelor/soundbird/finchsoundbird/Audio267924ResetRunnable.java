package com.mimelor.soundbird.finchsoundbird;

/**
 * Path taken when no track info is available: only the item's title and description are kept,
 * and the other fields are cleared.
 */
final class Audio267924ResetRunnable implements Runnable
{
    final Audio267924 owner;
    final AudioItem item;
    
    Audio267924ResetRunnable(Audio267924 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.pendingTrackInfoItem = null;
        // Unlike the track-info callback, the task is cleared here before the fields and
        // showingTrackInfo are updated.
        this.owner.infoTask = null;
        
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
