package com.mimelor.soundbird.finchsoundbird;

/**
 * Runs once track info for the item is ready. It fills the activity's track fields and starts
 * playback.
 */
final class Audio267924$17 implements TrackInfoCallback
{
    final Audio267924 this$0;
    final AudioItem val$a;
    
    Audio267924$17(Audio267924 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this.this$0.removeDialog(3);
        
        this.this$0.setScreenOnFlag();
        
        this.this$0.title = this.val$a.title;
        
        if (info != null)
        {
            this.this$0.artist = info.artist;
            this.this$0.album = info.album;
            this.this$0.genre = info.genre;
        }
        
        else
        {
            // Missing info leaves empty strings rather than null, and composer is always cleared.
            this.this$0.artist = "";
            this.this$0.album = "";
            this.this$0.genre = "";
        }
        
        this.this$0.composer = "";
        this.this$0.path = this.val$a.path;
        
        this.this$0.setupOptionsMenu();
        
        // Fields and ready are set before playIntro and showDialog so both see the new track.
        this.this$0.ready = true;
        
        this.this$0.playIntro();
        
        this.this$0.showDialog(2);
    }
}
