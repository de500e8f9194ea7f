package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info is unavailable.
 */
final class NoTrackRunnable implements Runnable {
  final /* synthetic */ Audio267922 this$0;

  NoTrackRunnable(Audio267922 audio) {
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
