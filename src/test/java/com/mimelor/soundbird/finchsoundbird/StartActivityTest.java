/*
 * Starts the activity named by the launcher intent and finds the ListView that is the first child
 * of its content view. It checks that a row labelled with the Audio267941 title exists and that
 * tapping it starts this package's Audio267941 activity.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherIntentOpensTheListAndATapOpensTheActivityNamed() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();

        Intent launch = pm.getLaunchIntentForPackage(pkg);
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The cast needs the list to be the content view's first child; another layout would throw
        // ClassCastException.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        // A player of the manifest, listed under its label.
        int row = ((ArrayAdapter<CharSequence>) list.getAdapter())
                .getPosition(start.getString(R.string.Audio267941_activity_title));
        // getPosition gives -1 when no item equals the title.
        assertTrue(row >= 0);

        list.performItemClick(null, row, 0);
        // The started component is compared by full class name, package plus activity.
        assertEquals(pkg + ".Audio267941", shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
