/*
 * Removes dialog 3 from owner and shows the unable_to_get_track_info text as a toast with duration
 * 1, which is Toast.LENGTH_LONG.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267942ErrorRunnable implements Runnable {

    final Audio267942 owner;

    Audio267942ErrorRunnable(Audio267942 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       1).show();
    }

}
