/*
 * Runnable that removes its Audio267929 owner's dialog 3 and shows a toast with the
 * unable_to_get_track_info string.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267929ErrorRunnable implements Runnable {

    Audio267929ErrorRunnable(Audio267929 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio267929 owner;
}
