package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

/**
 * A {@link Runnable} task that can be used to schedule an immediate
 * UI update to hide any existing progress indicator and show an appropriate
 * error message.
 */
final class Audio267940TrackInfoErrorTask implements Runnable {
    final Audio267940 audio;

    Audio267940TrackInfoErrorTask(Audio267940 pAudio) {
audio=pAudio;}

    /**
     * When the runnable is executed immediately update the user interface
     * to dismiss the progress indicator and show an error message.
     */
    @Override
    public final void run() {
        // Must run on a thread with a Looper, such as the UI thread, because Toast.makeText
        // requires one. Dialog 3 is removed first, as on the other track info paths.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
