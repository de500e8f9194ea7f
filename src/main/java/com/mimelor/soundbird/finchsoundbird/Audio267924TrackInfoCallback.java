package com.mimelor.soundbird.finchsoundbird;

/**
 * Runs once track info for the item is ready. It fills the activity's track fields and shows
 * them.
 */
final class Audio267924TrackInfoCallback implements AssetInfoCallback
{
    final Audio267924 owner;
    final AudioItem item;
    
    Audio267924TrackInfoCallback(Audio267924 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void handleInfo(AudioMetaData info)
    {
        this.owner.removeDialog(3);
        
        this.owner.pendingTrackInfoItem = null;
        
        this.owner.trackInfoTitle = this.item.title;
        
        if (info != null)
        {
            this.owner.trackInfoArtist = info.getArtist();
            this.owner.trackInfoAlbum = info.getAlbum();
            this.owner.trackInfoYear = info.getYear();
        }
        
        else
        {
            // Missing info leaves empty strings rather than null, and shoutcast is always cleared.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        
        this.owner.trackInfoScrollY = 0;
        
        // Fields and showingTrackInfo are set before showDialog so it sees the new track.
        this.owner.showingTrackInfo = true;
        
        this.owner.infoTask = null;
        
        this.owner.showDialog(2);
    }
}
