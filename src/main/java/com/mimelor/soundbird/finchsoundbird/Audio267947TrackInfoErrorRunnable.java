/*
 * Closes dialog 3 on the owning Audio267947 and shows unable_to_get_track_info as a long toast,
 * without touching any track-info field.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267947TrackInfoErrorRunnable implements Runnable {
final Audio267947 activity;

Audio267947TrackInfoErrorRunnable(Audio267947 activity) {
this.activity = activity;
}

@Override
public final void run() {
activity.removeDialog(3);
// Duration 1 is Toast.LENGTH_LONG.
Toast.makeText(
activity,
R.string.unable_to_get_track_info,
1).show();
}

}
