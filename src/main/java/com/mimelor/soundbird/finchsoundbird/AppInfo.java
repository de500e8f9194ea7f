package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;

/**
 * The app's name, used where a shared text would otherwise be empty.
 */
public class AppInfo {

    /** The string resource of the application label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
