package com.mimelor.soundbird.finchsoundbird;

/**
 * Path taken when no track info is available: only the item's title and description are kept,
 * and the other fields are cleared.
 */
final class Audio267924ResetRunnable implements Runnable
{
    final Audio267924 this$0;
    final AudioItem val$a;
    
    Audio267924ResetRunnable(Audio267924 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        // Unlike the track-info callback, the task is cleared here before the fields and
        // showingTrackInfo are updated.
        this.this$0.infoTask = null;
        
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
