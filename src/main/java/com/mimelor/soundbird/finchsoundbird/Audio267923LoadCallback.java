/*
 * Passes the results of a TrackInfoTask for one AudioItem back to the Audio267923 that holds this
 * callback: track info goes to showTrackInfo together with the item, and error content of kind -3
 * or -1 is stored in lastBadHtml.
 */
package com.mimelor.soundbird.finchsoundbird;

final class Audio267923LoadCallback implements TrackInfoTask.Callback {
    final Audio267923 outer;
    final AudioItem item;

    Audio267923LoadCallback(final Audio267923 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String content, final int kind) {
        switch (kind) {
        case -3:
        case -1:
            outer.lastBadHtml = content;
            break;
        default:
            break;
        }
    }
}
