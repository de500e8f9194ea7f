package com.mimelor.soundbird.finchsoundbird;

/**
 * Runs once track info for the item is ready. It fills the activity's track fields and shows
 * them.
 */
final class Audio267924TrackInfoCallback implements AssetInfoCallback
{
    final Audio267924 this$0;
    final AudioItem val$a;
    
    Audio267924TrackInfoCallback(Audio267924 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void handleInfo(AudioMetaData info)
    {
        this.this$0.removeDialog(3);
        
        this.this$0.pendingTrackInfoItem = null;
        
        this.this$0.trackInfoTitle = this.val$a.title;
        
        if (info != null)
        {
            this.this$0.trackInfoArtist = info.getArtist();
            this.this$0.trackInfoAlbum = info.getAlbum();
            this.this$0.trackInfoYear = info.getYear();
        }
        
        else
        {
            // Missing info leaves empty strings rather than null, and shoutcast is always cleared.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        
        this.this$0.trackInfoScrollY = 0;
        
        // Fields and showingTrackInfo are set before showDialog so it sees the new track.
        this.this$0.showingTrackInfo = true;
        
        this.this$0.infoTask = null;
        
        this.this$0.showDialog(2);
    }
}
