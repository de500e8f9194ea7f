package com.mimelor.soundbird.finchsoundbird;

/**
 * Hands a track result for one item to the activity. On error it only records text and shows
 * nothing.
 */
final class TrackLoadCallback implements TrackInfoTask.Callback {
    final Audio267940 audio;
    final AudioItem item;

    TrackLoadCallback(Audio267940 pAudio, AudioItem pItem) {
audio=pAudio;
item=pItem;}

    /**
     * Called when the track result is available; passes it on to the activity.
     * @param result the track result object
     */
    @Override
    public final void onTrackInfo(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Called when the track could not be loaded.
     * Remembers the text for the error codes -3 and -1.
     * @param errorText the text reported with the error.
     * @param code the error code.
     */
    @Override
    public final void onError(final String errorText, final int code) {
        // Only codes -3 and -1 keep errorText in lastBadHtml. Every other code is dropped without
        // a record.
        switch (code) {
            case -3:
                // Capture the text for the message
                audio.lastBadHtml = errorText;
                break;

            case -1:
                // Capture the text for the message
                audio.lastBadHtml = errorText;
                break;

            default:
                break;
        }
    }
}
