/*
 * Runs each test once for each of the three playlist screens. A test starts the screen through
 * AppHost, picks row context items by row and group with ScreensTest.contextItem and settles. It
 * then checks AudioCacheService's items, AudioService's state and the files on disk. The media
 * info provider is replaced so every source the player prepares is recorded in played; its last
 * entry tells which file played.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each screen's cache and playback items of the row context menu, through AudioCacheService and
 * the song served by the stand-in host, and the cache files the screens bind the service to.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CacheTest {

    /**
     * The name pattern labels each run with the screen's class name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    @Rule
    public final AppHost host = new AppHost();

    private final String screenName;
    private final Class<? extends Activity> screenClass;
    private final String song;
    private final List<DataSource> played = new ArrayList<>();
    private Activity screen;

    public CacheTest(String screenName) throws ClassNotFoundException {
        this.screenName = screenName;
        screenClass = AppHost.screenClass(screenName);
        // The assertions below expect row 2 of each screen to be this song.
        song = "http://localhost:8765/audio/" + screenName + ".wav";
    }

    @Before
    public void recordWhatPlays() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
    }

    private void choose(int row, int group) {
        // settle lets the service intents and downloads started by the chosen item finish.
        screen.onContextItemSelected(ScreensTest.contextItem(screen, row, group));
        host.settle();
    }

    private CacheItem entry(String key) {
        return host.service(AudioCacheService.class).getCacheItem(key);
    }

    @Test
    public void aDownloadIsKeptPlayedFromTheCacheAndDeleted() throws IOException {
        screen = host.start(screenClass);

        // After this item the song is in the cache directory at the length the stub serves, and
        // the saved cache file already marks it cached.
        choose(2, 12);
        CacheItem item = entry(song);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(item.path.startsWith(AudioCacheMap.EMPTY.getDirectory()));
        assertEquals(4044, new File(item.path).length());
        assertTrue(AudioCacheMap.read(host.app(), "audio_cache.dat").getItem(song).cached);

        // The next item plays from the cached path instead of the URL.
        choose(2, 14);
        assertEquals(DataSource.toDataSource(item.path), played.get(played.size() - 1));

        // This item deletes the file and returns the entry to READY, no longer cached.
        choose(2, 19);
        assertFalse(new File(item.path).exists());
        assertEquals(CacheItem.CacheState.READY, entry(song).state);
        assertFalse(entry(song).cached);
    }

    @Test
    public void downloadAndPlayPlaysOnceTheFileIsIn() {
        screen = host.start(screenClass);

        // The player ends up on row 2, playing the cached path rather than the URL.
        choose(2, 11);
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
        assertEquals(2, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(entry(song).path), played.get(played.size() - 1));

        choose(0, 14);
        choose(2, 11);
        // already in the cache: it plays at once, with no download in the foreground
        assertEquals(2, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertEquals(DataSource.toDataSource(entry(song).path), played.get(played.size() - 1));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());

        // the player moved on to another playlist: it loads the screen's stored one to play it
        screen.onContextItemSelected(ScreensTest.contextItem(screen, 4, 11));
        Playlist other = new Playlist.PlaylistBuilder("Other/playlist", "Other").addTracks(new String[]{"track_1.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        // The playlist is swapped after the item was chosen but before settle, so the screen's
        // request meets a different playlist in the player.
        host.service(AudioService.class).setPlaylist(other);
        host.settle();
        Playlist playing = host.service(AudioService.class).getPlaylist();
        // The stored id is the screen name, a fixed middle, and the screen name without its first
        // five characters, for example "Audio599540/playlist_1040077_823661_599540".
        assertEquals(screenName + "/playlist_1040077_823661_" + screenName.substring(5), playing.id);
        assertEquals(4, playing.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        screen = host.start(screenClass);

        // Chosen without settle, so the next item arrives while the download is still running.
        screen.onContextItemSelected(ScreensTest.contextItem(screen, 2, 12));
        choose(2, 13);

        assertEquals(CacheItem.CacheState.CANCELLED, entry(song).state);
        assertFalse(new File(entry(song).path).exists());
    }

    @Test
    public void theRowOffersWhatItsTrackCanDo() {
        screen = host.start(screenClass);
        // Rows whose track lacks a capability offer no such item, and contextItem returns null.
        assertNull(ScreensTest.contextItem(screen, 3, 12));
        assertNull(ScreensTest.contextItem(screen, 0, 16));

        // Each item disappears while its action is in effect, as the nulls after playing and
        // pausing show.
        choose(0, 14);
        assertNull(ScreensTest.contextItem(screen, 0, 14));
        choose(0, 16);
        assertEquals(AudioService.PlayerState.Paused, host.service(AudioService.class).getPlayerState());
        assertNull(ScreensTest.contextItem(screen, 0, 16));
        choose(0, 15);
        assertEquals(AudioService.PlayerState.Playing, host.service(AudioService.class).getPlayerState());
        // Moving to 1500 ms first shows that the next item returns the position to 0.
        host.service(AudioService.class).seekTo(1500);
        choose(0, 18);
        assertEquals(0, host.service(AudioService.class).getCurrentPosition());
        choose(0, 17);
        assertEquals(AudioService.PlayerState.Stopped, host.service(AudioService.class).getPlayerState());
    }

    @Test
    public void theCacheFilesAreMergedAndCheckedAgainstTheFiles() throws IOException {
        // kept.wav exists on disk, while gone.wav is never created, so the shared entry points at
        // a missing file.
        File kept = new File(host.app().getFilesDir(), "kept.wav");
        assertTrue(kept.createNewFile());
        String episode = "http://localhost:8765/audio/" + screenName + "-episode-1.wav";
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath(song, new File(host.app().getFilesDir(), "gone.wav").getPath());
        shared.setState(song, CacheItem.CacheState.DOWNLOADED);
        shared.write(host.app(), "audio_cache.dat");
        AudioCacheMap own = new AudioCacheMap(null);
        own.setPath(episode, kept.getPath());
        own.setFlag(episode, true);
        own.setState(episode, CacheItem.CacheState.DOWNLOADED);
        // The screen's own cache file holds a cached episode that only this file knows.
        own.write(host.app(), screenName + "_cache.dat");

        ActivityController<? extends Activity> controller = host.launch(screenClass);

        // the screen's own cache file is merged into the shared one and deleted
        assertTrue(entry(episode).cached);
        assertEquals(kept.getPath(), entry(episode).path);
        assertFalse(host.app().getFileStreamPath(screenName + "_cache.dat").exists());
        assertEquals(CacheItem.CacheState.DOWNLOADED, entry(song).state);

        // bound again, the screen checks the entries against the files: a download whose file
        // is gone is forgotten
        controller.pause().stop();
        host.settle();
        controller.restart().start().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.NONE, entry(song).state);
        assertTrue(entry(episode).cached);

        // the cache service saves the merged cache when it goes
        controller.pause().stop();
        // With no screen bound, destroy settles afterwards, so the service's save runs before the
        // file is read.
        host.destroy(AudioCacheService.class);
        AudioCacheMap saved = AudioCacheMap.read(host.app(), "audio_cache.dat");
        assertEquals(kept.getPath(), saved.getPath(episode));
        assertEquals(CacheItem.CacheState.NONE, saved.getState(song));
    }
}
