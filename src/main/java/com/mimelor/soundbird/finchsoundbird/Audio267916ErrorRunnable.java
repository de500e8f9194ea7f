package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio267916ErrorRunnable implements Runnable {
  final /* synthetic */ Audio267916 this$0;

  Audio267916ErrorRunnable(Audio267916 audio) {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
