package com.mimelor.soundbird.finchsoundbird;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad manager. Ads are not rebuilt: no ad SDK is part of the app, so the ad
 * container is left empty and refresh does nothing.
 */
public class AdManager {

    private static AdManager instance;

    private AdManager() {
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** Puts ad content into the container; there is none, so the container stays empty. */
    public static void attach(Activity activity, LinearLayout container) {
    }

    /** Reloads the ad shown; there is none. */
    public static void refresh() {
    }
}
