package com.mimelor.soundbird.finchsoundbird;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging Application base. The push service it stood for is not
 * rebuilt: no push API is called anywhere in the app, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
