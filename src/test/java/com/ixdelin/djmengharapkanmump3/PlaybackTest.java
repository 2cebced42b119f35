/*
 * Starts each screen, taps rows and presses its controls, then compares the service's state and
 * position with what the screen shows. Time advances by idling the main looper for a given number
 * of milliseconds. Every helper that acts on the screen then settles the host, so assertions see
 * the effects of queued work. Each test assigns screen before any helper uses it.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;

/**
 * Each screen's player controls, through AudioService, with Robolectric's ShadowMediaPlayer as
 * the media device: every track plays for two seconds.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaybackTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Resolved once per parameter run from the screen name. Each test starts a fresh activity into
     * screen.
     */
    private final Class<? extends Activity> screenClass;
    private Activity screen;

    public PlaybackTest(String screenName) throws ClassNotFoundException {
        screenClass = AppHost.screenClass(screenName);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void play(long millis) {
        // Idling the main looper by the Duration advances Robolectric's clock, which moves
        // ShadowMediaPlayer's position. For example, play(1000) puts a just-started track near
        // 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        screen = host.start(screenClass);
        tapRow(1);

        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        assertEquals(ScreensTest.rowTitles(screen).get(1), text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // A two-second track shows 0:02 as its total and gives the seek bar a max of 2000.
        assertEquals("0:02", text(R.id.time_total));
        play(1000);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(2000, seekBar.getMax());
        // Checked as a range after one idled second: from 1000 up to, but not including, 1500.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1500);

        // Calls the listener directly with fromUser true, as a drag would. The service position
        // then reads exactly 1500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();
        assertEquals(1500, service().getCurrentPosition());

        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service().getPlayerState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The visibility is recorded before idling half a second, because the blink phase at pause
        // time is not fixed. The check below expects the opposite value.
        int shown = screen.findViewById(R.id.time_current).getVisibility();
        play(500);
        // the time blinks while paused
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE,
                screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
        // resumed where it was paused
        assertTrue(service().getCurrentPosition() >= 1500 && service().getCurrentPosition() < 1800);

        // Stop is reached through the options menu, not a button. Afterwards the title reads as an
        // empty string.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThroughTheService() {
        screen = host.start(screenClass);
        tapRow(2);

        click(R.id.next);
        // From row 2, next gives index 3 and two prev presses give 1, so each press moves one
        // track and playback keeps going.
        assertEquals(3, service().getPlaylist().getCurrentIndex());
        assertEquals(ScreensTest.rowTitles(screen).get(3), text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());
    }

    @Test
    public void tracksPlayOnByTheRepeatMode() {
        screen = host.start(screenClass);
        tapRow(0);
        // Two seconds finish track 0, and under the starting mode the service moves on to index 1.
        play(2000);
        assertEquals(1, service().getPlaylist().getCurrentIndex());

        // Each tap moves the repeat mode one step, from OFF to ONE_TRACK to ALL_TRACKS and back to
        // OFF, so this first tap gives ONE_TRACK.
        click(R.id.indicator_repeat);
        play(2000);
        // ONE_TRACK plays the same track again
        assertEquals(1, service().getPlaylist().getCurrentIndex());

        click(R.id.indicator_repeat);
        // Row 5 is the last of six tracks, so its end shows what each mode does at the end of the
        // playlist.
        tapRow(5);
        play(2000);
        // ALL_TRACKS wraps to the first track
        assertEquals(0, service().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service().getPlayerState());

        click(R.id.indicator_repeat);
        tapRow(5);
        play(2000);
        // OFF stops after the last track
        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
    }

    @Test
    public void aTrackThatCannotPlayShowsWhy() {
        screen = host.start(screenClass);
        AudioItem song = service().getPlaylist().getTrack(2);
        // Registers an IOException for that track's URI with ShadowMediaPlayer before the tap, so
        // setting it as the data source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.uri), new IOException("no such song"));

        tapRow(2);

        assertEquals(AudioService.PlayerState.Stopped, service().getPlayerState());
        // The failure text, formatted with the track title, takes the title's place in the
        // controls.
        assertEquals(screen.getString(R.string.unable_to_play, song.title), text(R.id.track_title));
    }

    @Test
    public void withoutAPlaylistNextSaysSo() {
        // Set up without host.start. The test expects that no playlist is then available, and next
        // answers with a toast.
        screen = Robolectric.buildActivity(screenClass).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
