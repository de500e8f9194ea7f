/*
 * Forwards the track result for one item to the owner's showTrackInfo, and on error stores the
 * text in lastBadHtml only for codes -3 and -1.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267924LoadCallback implements TrackInfoTask.Callback
{
    final Audio267924 owner;
    final AudioItem item;
    
    Audio267924LoadCallback(Audio267924 audio, AudioItem item)
    {
        this.owner = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackResult result)
    {
        this.owner.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onError(String ai, int al)
    {
        // Any other code returns without touching lastBadHtml, so it keeps the last value stored
        // for -3 or -1.
        switch (al)
        {
            case -3:
            case -1:
                this.owner.lastBadHtml = ai; break;
            default: return;
        }
    }
}
