package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;

/**
 * Player settings. There is one player type, so there is nothing to read.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
