/*
 * Checks, once for each screen named by AppHost.screens(), what the track info dialog shows for a
 * chosen playlist row. A test starts the screen through the AppHost rule, opens the dialog with
 * showTrackInfo and reads each text section with section(), which looks at the dialog Robolectric
 * saw opened last. Tags must be registered with the shadow retriever before a row's lookup runs,
 * and for assets the descriptor transform must be set first. Rows 0, 2 and 3 serve as the asset,
 * the remote file and the stream.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Collection;

/**
 * The track info dialog of each screen, for an asset, a remote file and a live stream, with tags
 * registered with Robolectric's ShadowMediaMetadataRetriever and the stream's status page served
 * by the stand-in host.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TrackInfoTest {

    /**
     * The {0} puts each screen's name into the test name, and the first element of each parameter
     * array reaches the constructor as screenName.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    @Rule
    public final AppHost host = new AppHost();

    private final String screenName;
    private final Class<? extends Activity> screenClass;

    public TrackInfoTest(String screenName) throws ClassNotFoundException {
        this.screenName = screenName;
        screenClass = AppHost.screenClass(screenName);
    }

    /**
     * Calls context item 6 for the row, then settles the host so that the lookup and the dialog it
     * opens are done before any section is read.
     */
    private static void showTrackInfo(AppHost host, Activity screen, int row) {
        screen.onContextItemSelected(ScreensTest.contextItem(screen, row, 6));
        host.settle();
    }

    /**
     * The text of a section of the open track info dialog, or null while the section is hidden.
     */
    private static String section(int id) {
        // Only the dialog opened last is read, so call this after showTrackInfo. GONE and
        // INVISIBLE both give null, and an id missing from the dialog fails with a
        // NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void tag(DataSource source) {
        // Any later lookup of an equal data source gets these three tags, so the key must match
        // what the app's retriever is given: for a remote file, the exact URL.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    private void tagAssets() throws IOException {
        // the app opens its own descriptors: an asset is told by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The key is built from the start offset of track_1.wav in this screen's asset folder.
        // That is what the transform above makes of the app's descriptor for that asset.
        tag(DataSource.toDataSource("asset@" + host.app().getAssets().openFd(screenName + "/track_1.wav").getStartOffset()));
    }

    @Test
    public void anAssetShowsItsTags() throws IOException {
        tagAssets();
        Activity screen = host.start(screenClass);

        showTrackInfo(host, screen, 0);

        // The title comes from the row itself, and the Shoutcast section stays hidden for a file
        // that is not a stream.
        assertEquals(ScreensTest.rowTitles(screen).get(0), section(R.id.title_text));
        assertEquals("Tone Maker", section(R.id.artist_text));
        assertEquals("Tones", section(R.id.album_text));
        assertEquals("2026", section(R.id.year_text));
        assertEquals(null, section(R.id.shoutcast_text));
        assertEquals("A short tone shipped with the app.", section(R.id.description_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() {
        Activity screen = host.start(screenClass);
        // Registering after start is enough, because the tags only have to be in place before
        // showTrackInfo below.
        tag(DataSource.toDataSource("http://localhost:8765/audio/" + screenName + ".wav"));

        showTrackInfo(host, screen, 2);

        assertEquals("Tone Maker", section(R.id.artist_text));
        assertEquals("2026", section(R.id.year_text));
    }

    @Test
    public void aStreamShowsItsShoutcastStatus() {
        Activity screen = host.start(screenClass);

        showTrackInfo(host, screen, 3);

        String title = ScreensTest.rowTitles(screen).get(3);
        // The stub's status line ends in the song title "Tones, live", which the dialog puts after
        // the row title and a blank line.
        assertEquals(title + System.lineSeparator() + System.lineSeparator() + "Tones, live", section(R.id.title_text));
        // These match the stub's reply while nobody listens: 0 listeners, a maximum of 32, and a
        // bitrate of 8000 samples times 8 bits, which is 64 kbps.
        assertEquals(String.join(System.lineSeparator(), screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 0, 0),
                screen.getString(R.string.metadata_peak_listeners, 0),
                screen.getString(R.string.metadata_max_listeners, 32),
                screen.getString(R.string.metadata_bitrate, 64)), section(R.id.shoutcast_text));
        assertEquals(null, section(R.id.artist_text));
    }

    @Test
    public void whatCannotBeLookedUpShowsWhatIsKnown() throws IOException {
        // The parallel arrays give each track its location, title, description and kind, and the
        // stream URL points at the stub server.
        Playlist stored = new Playlist.PlaylistBuilder(screenName + "/playlist_1040077_823661_" + screenName.substring(5), null)
                .addTracks(new String[]{"lost.wav", "http://localhost:8765/stream/" + screenName},
                        new String[]{"Lost Tone", "Radio"}, new String[]{"Gone from the package", ""},
                        new String[]{"asset", "stream"})
                .build();
        // Saved before the screen starts, so the screen shows these two tracks as rows 0 and 1.
        new Playlist.PlaylistStore(stored).save(host.app(), screenName + "_playlist.json");
        Activity screen = host.start(screenClass);
        // Stopped only after start, so every lookup from here on finds no server.
        host.stopServer();

        showTrackInfo(host, screen, 0);
        assertEquals("Lost Tone", section(R.id.title_text));
        // With no tags, the artist section is hidden, while the title and description still come
        // from the stored playlist.
        assertEquals(null, section(R.id.artist_text));
        assertEquals("Gone from the package", section(R.id.description_text));

        showTrackInfo(host, screen, 1);
        assertEquals("Radio", section(R.id.title_text));
        assertEquals(null, section(R.id.shoutcast_text));
        // the status page failed for this stream, so the dialog opens at once without asking again
        host.restartServer();
        showTrackInfo(host, screen, 1);
        assertEquals(null, section(R.id.shoutcast_text));

        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialogAndALookupInFlightSurviveRecreation() throws IOException {
        tagAssets();
        tag(DataSource.toDataSource("http://localhost:8765/audio/" + screenName + ".wav"));
        // launch hands back the controller so the test can recreate the activity. After each
        // recreate, controller.get() is the new screen.
        ActivityController<? extends Activity> controller = host.launch(screenClass);
        showTrackInfo(host, controller.get(), 0);

        controller.recreate();
        host.settle();
        assertEquals("Tone Maker", section(R.id.artist_text));

        // recreated while the lookup of the remote file runs, so the new screen looks it up again
        controller.get().onContextItemSelected(ScreensTest.contextItem(controller.get(), 2, 6));
        // There is no settle between choosing the row and recreating, so the lookup is still
        // pending when the old screen goes away.
        controller.recreate();
        host.settle();
        assertEquals(ScreensTest.rowTitles(controller.get()).get(2), section(R.id.title_text));
        assertEquals("2026", section(R.id.year_text));

        // an asset's lookup too, before the new screen has its playlist and so the asset's folder
        controller.get().onContextItemSelected(ScreensTest.contextItem(controller.get(), 0, 6));
        controller.recreate();
        host.settle();
        assertEquals(ScreensTest.rowTitles(controller.get()).get(0), section(R.id.title_text));
        assertEquals("A short tone shipped with the app.", section(R.id.description_text));
    }
}
