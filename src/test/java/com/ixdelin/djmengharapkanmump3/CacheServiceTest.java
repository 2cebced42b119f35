/*
 * Drives AudioCacheService through start intents and direct calls, backed by an AppHost with the
 * stub server. A receiver records the file of each ERROR broadcast and the source uri of each
 * DOWNLOADED broadcast. Tests then check the service's cache items, the cache files on disk and
 * those two lists. send starts the service with one extra and settles, so every assertion sees the
 * service at rest.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService beyond the screens: downloads and cache files that fail, and a download that
 * ends after the service has moved on to another cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {

    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    @Rule
    public final AppHost host = new AppHost();

    /**
     * Filled by the receiver on the main looper, so both lists are only up to date after settle.
     */
    private final List<String> errors = new ArrayList<>();
    private final List<String> downloaded = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "AudioCache.broadcast.ERROR");
        filter.addAction(PREFIX + "AudioCache.broadcast.DOWNLOADED");
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions share the prefix, so the end of the action tells them apart.
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PREFIX + "extra.FILE"));
                } else {
                    downloaded.add(intent.getStringExtra(PREFIX + "extra.FROM_URI"));
                }
            }
        }, filter);
    }

    private void send(String action, String extra, String value) {
        host.app().startService(new Intent(PREFIX + "AudioCache.action." + action, null, host.app(), AudioCacheService.class)
                .putExtra(PREFIX + "extra." + extra, value));
        host.settle();
    }

    private CacheItem entry(String key) {
        return host.service(AudioCacheService.class).getCacheItem(key);
    }

    @Test
    public void aDownloadThatFailsIsMarkedAndLeavesNoFile() {
        // The stub server's root is not audio: the item ends in ERROR with no file, and the error
        // is expected to name text/html.
        send("DOWNLOAD", "FROM_URI", "http://localhost:8765/");
        assertEquals(CacheItem.CacheState.ERROR, entry("http://localhost:8765/").state);
        assertFalse(new File(entry("http://localhost:8765/").path).exists());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));

        // A host the stub server does not answer for also ends in ERROR with no file, giving the
        // second error.
        send("DOWNLOAD", "FROM_URI", "http://localhost:1/song.wav");
        assertEquals(CacheItem.CacheState.ERROR, entry("http://localhost:1/song.wav").state);
        assertFalse(new File(entry("http://localhost:1/song.wav").path).exists());
        assertEquals(2, errors.size());
    }

    @Test
    public void aCacheFileThatIsNotFound() {
        // switchFile to a file that was never written broadcasts an error.
        host.service(AudioCacheService.class).switchFile("audio_cache.dat");
        host.settle();
        // the current file is missing: an error
        assertEquals(1, errors.size());

        // loadCache records the missing file in shared preferences and broadcasts nothing, as the
        // unchanged error count shows.
        host.service(AudioCacheService.class).loadCache("other_cache.dat");
        host.settle();
        // a missing file to merge is noted and never asked for again
        assertTrue(host.app().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other_cache.dat", false));
        assertEquals(1, errors.size());
    }

    @Test
    public void cacheFilesLoadAndSaveAsOftenAsAsked() throws Exception {
        String song = "http://localhost:8765/audio/song.wav";
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setState(song, CacheItem.CacheState.READY);
        // Rewriting and loading the same file twice checks that the second load reads the file
        // again instead of keeping the first result.
        stored.write(host.app(), "other_cache.dat");
        send("LOAD_CACHE", "FILENAME", "other_cache.dat");
        stored.setState(song, CacheItem.CacheState.DOWNLOADED);
        stored.write(host.app(), "other_cache.dat");
        send("LOAD_CACHE", "FILENAME", "other_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, AudioCacheService.getCacheMap("other_cache.dat").getState(song));

        // a change that comes after the saver wrote the file, before its answer
        AudioCacheService service = host.service(AudioCacheService.class);
        // QUEUED is set before SAVE_CACHE, so it is part of what the saver writes.
        service.setItemState(song, CacheItem.CacheState.QUEUED);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app(), AudioCacheService.class)
                .putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat");
        // Called directly, so the saver intent it starts waits in the queue and the test runs it
        // by hand instead of through settle.
        service.onStartCommand(save, 0, 0);
        Intent saver = shadowOf(host.app()).getNextStartedService();
        // Running the saver on the test thread writes the file now; its answer is left for settle
        // to deliver after the next change.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        // So the change below comes later than the saver's write.
        Thread.sleep(5);
        service.setItemState(song, CacheItem.CacheState.DOWNLOADING);
        host.settle();
        // With ONLY_IF_CHANGED the file is written again only if the cache changed since the last
        // save; the assertion shows the DOWNLOADING change counts.
        service.onStartCommand(save.putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 0);
        host.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, AudioCacheMap.read(host.app(), "audio_cache.dat").getState(song));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String song = "http://localhost:8765/audio/song.wav";
        AudioCacheService service = host.service(AudioCacheService.class);
        service.switchFile("first_cache.dat");
        host.settle();

        // The file is switched before settle, so the download ends while second_cache.dat is
        // current.
        service.downloadFile(song, false, false, null);
        service.switchFile("second_cache.dat");
        host.settle();

        // The new file does not track the song, yet the finished download is written to the file
        // it began under, with a real cached file and one DOWNLOADED broadcast.
        assertFalse(service.isTracked(song));
        CacheItem recorded = AudioCacheMap.read(host.app(), "first_cache.dat").getItem(song);
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.state);
        assertTrue(recorded.cached);
        assertTrue(new File(recorded.path).exists());
        assertEquals(Arrays.asList(song), downloaded);
    }
}
