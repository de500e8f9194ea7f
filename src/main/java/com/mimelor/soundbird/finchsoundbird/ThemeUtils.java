package com.mimelor.soundbird.finchsoundbird;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme, such as the text colours of the style held by
 * the toolbar_theme attribute.
 */
public class ThemeUtils {

    /** The colour held by a theme attribute (following colour resources), 0 when unset. */
    public static int getAttrColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource id held by a theme attribute, 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    /** The context with the style applied over its theme. */
    public static Context getThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return color(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int color(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
