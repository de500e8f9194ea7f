package com.mimelor.soundbird.finchsoundbird;

import android.widget.Toast;

final class Audio267944ErrorRunnable implements Runnable {
    final /* synthetic */ Audio267944 this$0;

    Audio267944ErrorRunnable(Audio267944 audio267944) {
        this.this$0 = audio267944;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
