/*
 * Checks TimeFormat's rendering of millisecond counts, and ThemeUtils' lookup of the toolbar theme
 * and its text colours.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerHelpersTest {

    @Test
    public void timesReadAsMinutesAndSecondsWithHoursOnlyWhenNeeded() {
        // Seconds are truncated, so 999 ms reads 0:00 and 65000 ms reads 1:05; an hour field
        // appears only from 3600000 ms, so 3607000 ms reads 1:00:07.
        assertEquals("0:00", TimeFormat.format(999));
        assertEquals("1:05", TimeFormat.format(65_000));
        assertEquals("59:59", TimeFormat.format(3_599_000));
        assertEquals("1:00:07", TimeFormat.format(3_607_000));
    }

    @Test
    public void toolbarThemeGivesDistinctActiveAndInactiveColoursAndZeroWhenUnset() {
        // A plain framework theme does not set toolbar_theme, so the lookup gives 0.
        assertEquals(0, ThemeUtils.getAttrResourceId(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), android.R.style.Theme), R.attr.toolbar_theme));

        Context screen = Robolectric.buildActivity(StartActivity.class).create().get();
        Context toolbar = ThemeUtils.getThemedContext(screen,
                ThemeUtils.getAttrResourceId(screen, R.attr.toolbar_theme));
        int active = ThemeUtils.getPrimaryTextColor(toolbar);
        assertEquals(0xFFFFFFFF, active);
        // The secondary colour, computed with the active one as input, must differ from it.
        assertNotEquals(active, ThemeUtils.getSecondaryTextColor(toolbar, active));
    }
}
