package com.mimelor.soundbird.finchsoundbird;

/**
 * Passes a metadata result for one item back to its owner.
 */
final class Audio267929$16 implements MetadataFetchTask.TrackCallback {

    Audio267929$16(Audio267929 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult)
    {
        Audio267929.access$3100(owner, item, trackresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the message in trackStatusMessage. All other codes are
        // ignored.
        switch (i)
        {
        case -3:
        case -1:
            owner.trackStatusMessage = s;
            break;
        default:
            break;
        }
    }

    final Audio267929 owner;
    final AudioItem item;
}
