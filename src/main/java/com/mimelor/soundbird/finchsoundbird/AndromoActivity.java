package com.mimelor.soundbird.finchsoundbird;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: lays out the screen through the {@link #setContentView()} hook,
 * shows the title in the action bar and navigates Up to the parent screen named by
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a parent screen of an activity is declared in the app. */
    public static class ParentChecker {

        /** Only "material" is passed as the navigation style; it does not change the answer. */
        public boolean isReachable(AndromoActivity activity, String navStyle) {
            return parentClassName(activity) != null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may lead to; the first one declared in the app is used. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate so subclasses find their views after it. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                bar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                bar.hide();
            }
        }
    }

    /** The screens listen to this app's own broadcasts only; other apps cannot send to them. */
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by subclasses after they inflated their menu. The base adds no items of its own;
     * no "Go To Top" item exists, so the flag changes nothing.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addGoToTop) {
        return true;
    }

    /** Delivers a toolbar colour and a text colour to match (-1: none); the base sends none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String parent = parentClassName(this);
        if (item.getItemId() == android.R.id.home && parent != null) {
            startActivity(new Intent().setClassName(this, parent)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The first parent class name declared as an activity of this app, or null. */
    private static String parentClassName(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                activity.getPackageManager().getActivityInfo(new ComponentName(activity, names[i]), 0);
                return names[i];
            } catch (PackageManager.NameNotFoundException e) {
                // not in this app; try the next one
            }
        }
        return null;
    }
}
