/*
 * Puts a PlaylistAdapter in a bare RecyclerView and checks three things: before a playlist is set
 * it shows no rows and returns null items; after setPlaylist it shows one row per track with the
 * current one activated; and row taps and context menus reach the two listeners with the row's
 * index.
 */
package com.mimelor.soundbird.finchsoundbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Rows are created only during layout, so the list is measured at exactly 400 by 800 pixels
     * and laid out again after each change.
     */
    private static void layOut(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 800);
    }

    @Test
    public void showsTitlesAndPassesRowTapsAndContextMenusOn() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> calls = new ArrayList<>();
        // The rows use simple_list_item_1, whose root is a TextView, so each row reads as text;
        // both listeners record their calls in order.
        PlaylistAdapter adapter = new PlaylistAdapter(context,
                index -> calls.add("click " + index),
                (menu, index) -> calls.add("menu " + index + " " + (menu != null)),
                null, android.R.layout.simple_list_item_1);
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(adapter);
        layOut(recycler);
        assertEquals(0, recycler.getChildCount());
        // With no playlist set, getItem returns null rather than failing.
        assertNull(adapter.getItem(0));

        // setPlaylist alone must redraw the list: the activities do not notify afterwards.
        Playlist playlist = new Playlist("id", "Birds", Arrays.asList(
                new AudioItem("a.wav", "Chirp A", "", AudioItem.TrackType.ASSET),
                new AudioItem("b.wav", "Chirp B", "", AudioItem.TrackType.ASSET)));
        // Index 1 is current, so row 1 must be activated and row 0 must not.
        playlist.setCurrentIndex(1);
        adapter.setPlaylist(playlist);
        layOut(recycler);
        assertEquals(2, recycler.getChildCount());
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Chirp B", ((TextView) row).getText().toString());
        assertTrue(row.isActivated());
        assertFalse(recycler.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals("Chirp A", adapter.getItem(0).title);
        // An index past the two tracks also gives null.
        assertNull(adapter.getItem(2));

        row.performClick();
        row.createContextMenu(new ContextMenuBuilder(context));
        // The click reports index 1, and the menu listener gets a non-null menu with the same
        // index.
        assertEquals(Arrays.asList("click 1", "menu 1 true"), calls);
    }
}
