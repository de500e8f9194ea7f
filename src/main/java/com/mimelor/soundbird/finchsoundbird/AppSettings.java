package com.mimelor.soundbird.finchsoundbird;

/**
 * Application-wide settings singleton, created once on first use of {@link Holder#INSTANCE}.
 */
public class AppSettings {

    static class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }

    private AppSettings() {
    }
}
