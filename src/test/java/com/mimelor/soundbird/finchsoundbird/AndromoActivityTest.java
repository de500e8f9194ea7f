/*
 * Tests the activity base class through a minimal subclass. A full screen must lay out its view,
 * show Up in the toolbar, and handle the home item by starting the declared parent with CLEAR_TOP
 * and finishing. A second screen whose parent names a class that does not exist must show no Up
 * and leave the home item unhandled.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** The smallest screen on the base, shaped like the players. */
    public static class Screen extends AndromoActivity {
        /**
         * A plain field rather than a constant, so the orphan case can replace it after
         * construction and before setup() runs onCreate.
         */
        String[] parents = { StartActivity.class.getName() };
        protected String getActivityTitleForAnalytics() { return "Screen"; }
        protected String getActivityTypeForAnalytics() { return "Audio"; }
        protected boolean getHandleCustomWindowColor() { return false; }
        public String[] getParentClassNamesArray() { return parents; }
        protected boolean isDetailActivity() { return false; }
        /**
         * The orphan case expects this to be false when the parent class does not exist, and true
         * for StartActivity.
         */
        protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        protected boolean isToolbarEnabled() { return true; }
        /**
         * audio_main holds the recycler view that the test looks up to prove the layout was set.
         */
        protected void setContentView() { setContentView(R.layout.audio_main); }
    }

    @Test
    public void laysOutInOnCreateAndGoesUpToTheDeclaredParentOnly() {
        // setup() runs create, start and resume, so the layout and toolbar exist before the
        // checks.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(screen.findViewById(R.id.recycler));
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // true means the base consumed the home item; the Up intent it started is read next.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());

        // buildActivity only constructs the activity, which leaves room to swap parents before
        // setup() calls onCreate.
        ActivityController<Screen> orphan = Robolectric.buildActivity(Screen.class);
        orphan.get().parents = new String[] { "com.mimelor.soundbird.finchsoundbird.Missing" };
        orphan.setup();
        assertEquals(0, orphan.get().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(orphan.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
    }
}
