/*
 * Connects TrackInfoTask callbacks to an Audio267929 and the AudioItem given at construction: a
 * result goes to showTrackInfo with that item, and some error texts are stored on the owner.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267929LoadCallback implements TrackInfoTask.Callback {

    Audio267929LoadCallback(Audio267929 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackResult trackresult)
    {
        // The item is fixed when this object is built, so the result is always shown against that
        // item.
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBadHtml. All other codes are
        // ignored.
        switch (i)
        {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;
        default:
            break;
        }
    }

    final Audio267929 owner;
    final AudioItem item;
}
