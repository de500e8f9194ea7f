package com.mimelor.soundbird.finchsoundbird;

final class Audio267944LoadCallback implements TrackInfoTask.Callback {
    final Audio267944 owner;
    final AudioItem item;

    Audio267944LoadCallback(Audio267944 audio267944, AudioItem audioItem) {
        this.owner = audio267944;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackResult result) {
        // The loaded result is handed to showTrackInfo together with the audio item this callback
        // was made for.
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String err_html, int errCode) {
        // Only codes -3 and -1 keep err_html in lastBadHtml. All other codes are ignored.
        switch (errCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = err_html;
                return;
            default:
                return;
        }
    }
}
