/*
 * Starts each of the three launcher screens and compares the titles in its recycler with an
 * expected list. Its two static helpers are shared with the other screen tests. rowTitles reads
 * the title view of every laid-out row in order. contextItem builds a row's context menu into a
 * fresh ContextMenuBuilder and picks an item by group id.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start: each launcher screen opens and lists its tracks, the podcast entry expanded
 * from the stand-in host's feed by the screen's playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreensTest {

    @Rule
    public final AppHost host = new AppHost();

    static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only children the RecyclerView has laid out are counted, so rows off screen are missing
        // from the list.
        for (int row = 0; row < recycler.getChildCount(); ++row) {
            titles.add(((TextView) recycler.getChildAt(row).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * The item of the group in the context menu of the row, as a long press opens it.
     */
    static MenuItem contextItem(Activity screen, int row, int group) {
        // createContextMenu fills the builder as a long press would, without showing anything. The
        // first item whose group id matches is returned, and null when none does, which callers
        // use to check that an entry is absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int index = 0; index < menu.size(); ++index) {
            if (menu.getItem(index).getGroupId() == group) {
                return menu.getItem(index);
            }
        }
        return null;
    }

    @Test
    public void eachScreenListsItsTracksWithThePodcastExpanded() {
        // Six rows per screen, the last two being episodes of that screen's podcast.
        assertEquals(Arrays.asList("Sunrise Tone", "Sunset Tone", "Harbour Song", "Harbour Radio",
                "Audio599540 episode 1", "Audio599540 episode 2"), rowTitles(host.start(Audio599540.class)));
        assertEquals(Arrays.asList("Meadow Tone", "River Tone", "Valley Song", "Valley Radio",
                "Audio599676 episode 1", "Audio599676 episode 2"), rowTitles(host.start(Audio599676.class)));
        assertEquals(Arrays.asList("Ember Tone", "Frost Tone", "Summit Song", "Summit Radio",
                "Audio599681 episode 1", "Audio599681 episode 2"), rowTitles(host.start(Audio599681.class)));
    }
}
