package com.mimelor.soundbird.finchsoundbird;

/**
 * Path taken when no track info is available: only the item's title and path are kept, and the
 * other fields are cleared.
 */
final class Audio267924$18 implements Runnable
{
    final Audio267924 this$0;
    final AudioItem val$a;
    
    Audio267924$18(Audio267924 audio, AudioItem item)
    {
        this.this$0 = audio;
        this.val$a = item;
    }
    
    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.setScreenOnFlag();
        // Unlike the track-info callback, playIntro runs here before the fields and ready are
        // updated.
        this.this$0.playIntro();
        
        this.this$0.title = this.val$a.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.composer = "";
        this.this$0.path = this.val$a.path;
        this.this$0.setupOptionsMenu();
        this.this$0.ready = true;
        this.this$0.showDialog(2);
    }
}
