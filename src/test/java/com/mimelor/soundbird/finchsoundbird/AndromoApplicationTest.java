/*
 * Checks that Robolectric started the application class named in the manifest, that getAppContext
 * returns that same instance, and that MultiDex logged a finished install.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void applicationStartsFromTheManifestAndInstallsMultiDex() {
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AndromoApplication.getAppContext());
        // ShadowLog records Log calls; any MultiDex entry starting with "install done" passes.
        assertTrue(ShadowLog.getLogsForTag("MultiDex").stream()
                .anyMatch(l -> l.msg.startsWith("install done")));
    }
}
