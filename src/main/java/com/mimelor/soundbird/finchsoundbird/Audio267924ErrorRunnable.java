/*
 * Runnable that removes the owner's dialog 3 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267924ErrorRunnable implements Runnable
{
    final Audio267924 owner;
    
    Audio267924ErrorRunnable(Audio267924 audio)
    {
        this.owner = audio;
    }
    
    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
