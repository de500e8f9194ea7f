/*
 * Closes dialog 3 on the owning Audio267922 and shows the unable_to_get_track_info text as a
 * toast; a duration of 1 is Toast.LENGTH_LONG.
 */
package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class NoTrackRunnable implements Runnable {
  final Audio267922 owner;

  NoTrackRunnable(Audio267922 audio) {
    this.owner = audio;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
