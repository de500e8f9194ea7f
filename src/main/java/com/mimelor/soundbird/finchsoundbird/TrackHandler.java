package com.mimelor.soundbird.finchsoundbird;

/**
 * Load callback bound to one AudioItem. A successful result goes to owner through showTrackInfo.
 */
final class TrackHandler implements TrackInfoTask.Callback {

    final Audio267942 owner;
    final AudioItem item;

    TrackHandler(Audio267942 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackResult loadResult) {
        owner.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(final String urlString, int responseCode) {
        // Only codes -1 and -3 record the failing URL in owner.lastBadHtml, and all other codes
        // are ignored.
        switch (responseCode) {
            case -1:
                owner.lastBadHtml = urlString;
            case -3:
                owner.lastBadHtml = urlString;
                break;
        }
    }

}
