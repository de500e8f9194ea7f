/*
 * Closes dialog 3 and shows a long unable-to-get-track-info toast; unlike the reset runnable,
 * dialog 2 is never opened.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267923ErrorRunnable implements Runnable {
    final Audio267923 outer;

    Audio267923ErrorRunnable(final Audio267923 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
