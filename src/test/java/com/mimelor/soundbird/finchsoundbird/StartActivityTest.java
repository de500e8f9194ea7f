package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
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
        // Stands for a player activity until one is in the manifest.
        ActivityInfo player = new ActivityInfo();
        player.packageName = pkg;
        player.name = pkg + ".Audio267922";
        player.nonLocalizedLabel = "Finch songs";
        shadowOf(pm).addOrUpdateActivity(player);

        Intent launch = pm.getLaunchIntentForPackage(pkg);
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Finch songs", list.getAdapter().getItem(0).toString());

        list.performItemClick(null, 0, 0);
        assertEquals(player.name, shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
