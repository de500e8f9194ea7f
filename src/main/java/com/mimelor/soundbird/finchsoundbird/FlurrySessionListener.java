package com.mimelor.soundbird.finchsoundbird;

import com.flurry.android.FlurryAgentListener;

/**
 * Listener handed to Flurry analytics when it starts; the app does nothing when a session starts.
 */
public class FlurrySessionListener implements FlurryAgentListener {

    @Override
    public void onSessionStarted() {
    }
}
