/*
 * Closes dialog 3 on the owning Audio267944 and shows unable_to_get_track_info as a long toast,
 * leaving every track-info field unchanged.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267944ErrorRunnable implements Runnable {
    final Audio267944 owner;

    Audio267944ErrorRunnable(Audio267944 audio267944) {
        this.owner = audio267944;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
