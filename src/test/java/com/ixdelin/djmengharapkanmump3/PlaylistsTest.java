/*
 * Checks what each screen shows and stores for its playlist, and how the mode controls change the
 * service and the saved preferences. modes reads the preference file holding the chosen shuffle
 * and repeat modes. managerStatus reads the screen's manager status and parses the stored name
 * into a LoadStatus. Tests write or delete the per-screen playlist file and stop the host's server
 * before starting or restarting the screen. Whether the podcast entry appears then tells whether
 * the playlist was loaded or expanded again.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.ImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Each screen's playlist: a fresh stored one is shown as it is, Refresh expands it again, and the
 * shuffle and repeat controls set the modes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistsTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final Class<? extends Activity> screenClass;
    private final String screenName;

    public PlaylistsTest(String screenName) throws ClassNotFoundException {
        this.screenName = screenName;
        this.screenClass = AppHost.screenClass(screenName);
    }

    @Rule
    public final AppHost host = new AppHost();

    private SharedPreferences modes() {
        // Mode 0 is MODE_PRIVATE. The file name is fixed, so all screens read the same modes.
        return host.app().getSharedPreferences("com.ixdelin.djmengharapkanmump3.AudioActivity", 0);
    }

    private LoadStatus managerStatus() {
        // A missing STATUS falls back to "UNKNOWN". valueOf throws IllegalArgumentException for
        // any name that is not a LoadStatus constant.
        return LoadStatus.valueOf(host.app().getSharedPreferences("com.ixdelin.djmengharapkanmump3." + screenName
                + ".PlaylistManager", 0).getString("STATUS", "UNKNOWN"));
    }

    @Test
    public void aStoredPlaylistOfToday() throws IOException {
        // The id drops the first five characters of the screen name. For example, Audio599540
        // gives Audio599540/playlist_1040077_823661_599540.
        Playlist stored = new Playlist.PlaylistBuilder(screenName + "/playlist_1040077_823661_" + screenName.substring(5), null)
                .addTracks(new String[]{"track_2.wav"}, new String[]{"Stored Tone"}, new String[]{""}, new String[]{"asset"})
                .build();
        new Playlist.PlaylistStore(stored).save(host.app(), screenName + "_playlist.json");
        // Stopping the server first means the single row can only come from the stored file, since
        // an expansion lists several tracks.
        host.stopServer();

        Activity screen = host.start(screenClass);

        assertEquals(Arrays.asList("Stored Tone"), ScreensTest.rowTitles(screen));
        // The persisted status reads SAVED after the stored file is shown.
        assertEquals(LoadStatus.SAVED, managerStatus());
    }

    @Test
    public void refreshExpandsAgainWhileTheRefreshItemSpins() {
        Activity screen = host.start(screenClass);
        host.stopServer();

        // Right after the click, before settling, the refresh item's action view is expanded. It
        // collapses once the queued work has run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();

        assertFalse(refresh.isActionViewExpanded());
        // the stand-in host is gone, so the podcast entry is left out this time
        assertEquals(4, ScreensTest.rowTitles(screen).size());
        assertEquals(LoadStatus.SAVED, managerStatus());
    }

    @Test
    public void aRestartedScreenLoadsItsStoredPlaylistAgain() {
        ActivityController<? extends Activity> controller = host.launch(screenClass);
        // After pausing, stopping and deleting the file, the restart finds no stored playlist.
        controller.pause().stop();
        host.settle();
        host.stopServer();
        host.app().deleteFile(screenName + "_playlist.json");

        controller.restart();
        host.settle();

        // not found, so expanded again, without the podcast's host
        assertEquals(4, ScreensTest.rowTitles(controller.get()).size());
    }

    @Test
    public void theRepeatIndicatorCyclesThroughTheModes() {
        Activity screen = host.start(screenClass);
        // Starting from OFF, three taps give ONE_TRACK, ALL_TRACKS and then OFF again. Only
        // ONE_TRACK uses the repeat-one icon.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            screen.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode.name(), modes().getString("REPEAT_MODE", null));
            assertEquals(mode, host.service(AudioService.class).getRepeatMode());
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                    : R.drawable.ic_repeat_black_24dp, shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat))
                    .getDrawable()).getCreatedFromResId());
        }
        // After the loop, the last toast is the one for turning repeat off.
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        // The menu route stores the mode too. Invalidating the menu and settling rebuilds it, so
        // the checked item reflects the stored mode.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        screen.invalidateOptionsMenu();
        host.settle();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffledTracksPlayInARandomOrder() {
        Activity screen = host.start(screenClass);
        List<Integer> sequential = Arrays.asList(0, 1, 2, 3, 4, 5);
        List<Integer> played = sequential;
        // A shuffle can come out in sequential order by chance, so up to ten attempts are made.
        // Each attempt forces shuffle off, then the indicator turns it on again.
        for (int attempt = 0; attempt < 10 && played.equals(sequential); ++attempt) {
            shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
            screen.findViewById(R.id.indicator_shuffle).performClick();
            played = new ArrayList<>();
            // Six next presses over six tracks. The set comparison below then proves each index
            // appears exactly once.
            for (int track = 0; track < 6; ++track) {
                screen.findViewById(R.id.next).performClick();
                host.settle();
                played.add(host.service(AudioService.class).getPlaylist().getCurrentIndex());
            }
        }

        assertNotEquals(sequential, played);
        assertEquals(new HashSet<>(sequential), new HashSet<>(played));
        // The stored mode and the last toast show that shuffle was left on.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }
}
