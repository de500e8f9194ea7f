package com.mimelor.soundbird.finchsoundbird;

/**
 * Load callback bound to one AudioItem. A successful result goes to owner through access$3100.
 */
final class Audio267942$16 implements InfoLoader.LoadCallback {

    final Audio267942 owner;
    final AudioItem item;

    Audio267942$16(Audio267942 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoad(final LoadResult loadResult) {
        Audio267942.access$3100(owner, item, loadResult);
    }

    @Override
    public final void onError(final String urlString, int responseCode) {
        // Only codes -1 and -3 record the failing URL in owner.lastErrorUrl, and all other codes
        // are ignored.
        switch (responseCode) {
            case -1:
                owner.lastErrorUrl = urlString;
            case -3:
                owner.lastErrorUrl = urlString;
                break;
        }
    }

}
