/*
 * Drives each screen's playlist manager service with request intents and checks the events it
 * broadcasts through LocalBroadcastManager. The constructor derives the manager class and the
 * action prefix from the screen name. listen registers a receiver that appends every broadcast to
 * a shared list. run clears that list, starts the requests, settles the host and renders what was
 * collected as one comma-joined string. store and template write the file the manager reads, and
 * setTemplate and current reach the manager's static playlist, whose accessor differs per class.
 */
package com.ixdelin.djmengharapkanmump3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The playlist managers' LOAD, EXPAND, SAVE and CANCEL, with the status each persists and
 * broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagersTest {

    /**
     * Prefix for every extra key, in both requests and broadcasts. Unlike the actions it carries
     * no screen name, so one value serves all three managers.
     */
    private static final String EXTRA = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row supplies the single String the constructor takes, and "{0}" names each run
        // after it.
        return AppHost.screens();
    }

    @Rule
    public final AppHost host = new AppHost(false);

    private final String screen;
    private final Class<?> manager;
    private final String prefix;
    private final List<Intent> broadcasts = new ArrayList<>();

    public ManagersTest(String screen) throws ClassNotFoundException {
        this.screen = screen;
        // For example, "Audio599540" gives Audio599540_PlaylistManager. A screen name without a
        // matching class throws ClassNotFoundException, and that parameter run fails.
        this.manager = Class.forName("com.ixdelin.djmengharapkanmump3." + screen + "_PlaylistManager");
        // Actions are prefix + "action." + name and broadcasts are prefix + "broadcast." + name.
        // For example, LOAD on Audio599540 becomes ...Audio599540.PlaylistManager.action.LOAD.
        this.prefix = "com.ixdelin.djmengharapkanmump3." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            filter.addAction(prefix + "broadcast." + event);
        }
        // With DEFAULT in the filter, broadcasts that carry the DEFAULT category still match. An
        // intent with any other category would be filtered out.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before each test. It appends in delivery order, so run can report events in
        // the order the manager sent them.
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setTemplate(Playlist playlist) {
        // The managers name the shared static playlist differently. Any manager other than the
        // first two is taken to be Audio599681's, which calls it the loaded playlist.
        if (manager == Audio599540_PlaylistManager.class) {
            Audio599540_PlaylistManager.setCurrentPlaylist(playlist);
        } else if (manager == Audio599676_PlaylistManager.class) {
            Audio599676_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio599681_PlaylistManager.setLoadedPlaylist(playlist);
        }
    }

    private Playlist current() {
        return manager == Audio599540_PlaylistManager.class ? Audio599540_PlaylistManager.getCurrentPlaylist()
                : manager == Audio599676_PlaylistManager.class ? Audio599676_PlaylistManager.getCurrentPlaylist()
                : Audio599681_PlaylistManager.getLoadedPlaylist();
    }

    private Intent request(String action) {
        // An explicit intent aimed at the manager class, so startService reaches it whatever the
        // action. Every request names the same per-screen file, for example
        // Audio599540_playlist.json.
        Intent intent = new Intent(prefix + "action." + action, null, host.app(), manager);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        return intent;
    }

    /**
     * Runs the requests and returns the events they broadcast, each with its STATUS if any.
     */
    private String run(Intent... requests) {
        // Cleared first so only this call's broadcasts are reported. All requests are started
        // before settling, which lets a CANCEL in the same call interrupt an EXPAND.
        broadcasts.clear();
        for (Intent request : requests) {
            host.app().startService(request);
        }
        host.settle();
        List<String> events = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // Strips prefix + "broadcast." from the action, so ...broadcast.PLAYLIST_NOT_LOADED
            // becomes PLAYLIST_NOT_LOADED. With a STATUS extra of NOT_FOUND, the entry reads
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            String event = broadcast.getAction().substring(prefix.length() + "broadcast.".length());
            events.add(broadcast.hasExtra(EXTRA + "STATUS") ? event + " " + broadcast.getStringExtra(EXTRA + "STATUS") : event);
        }
        return String.join(", ", events);
    }

    private void store(long timestamp, String text) throws Exception {
        try (OutputStream out = host.app().openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            // A null text writes a well-formed file: the given timestamp plus the template
            // playlist's JSON. Non-null text is written verbatim to produce broken files.
            // MODE_PRIVATE replaces any earlier content.
            out.write((text != null ? text : new JSONObject().put("timestamp", timestamp)
                    .put("playlist", template().toJson()).toString()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Playlist template() {
        return new Playlist.PlaylistBuilder(screen + "/playlist", screen).build();
    }

    private Intent expand() {
        Intent expand = request("EXPAND");
        // getIdentifier returns 0 when the screen has no such array, and the extra would then
        // carry 0.
        expand.putExtra(EXTRA + "FILES_RES_ID", host.app().getResources().getIdentifier(screen + "_track_files", "array",
                host.app().getPackageName()));
        expand.putExtra(EXTRA + "TITLES_RES_ID", host.app().getResources().getIdentifier(screen + "_track_titles", "array",
                host.app().getPackageName()));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", host.app().getResources().getIdentifier(
                screen + "_track_descriptions", "array", host.app().getPackageName()));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", host.app().getResources().getIdentifier(screen + "_track_types",
                "array", host.app().getPackageName()));
        // Asks the manager to write the file once expanded, which is why PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED in the test below.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    @Test
    public void loadAnswersByTheStoredFile() throws Exception {
        long day = 86400000L;
        // Before anything is stored, LOAD answers NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(request("LOAD")));

        // Half a day old loads and two days old is STALE, so the default age limit lies between 12
        // and 48 hours.
        store(System.currentTimeMillis() - day / 2, null);
        assertEquals("PLAYLIST_LOADED", run(request("LOAD")));
        assertEquals(screen + "/playlist", current().id);

        store(System.currentTimeMillis() - 2 * day, null);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(request("LOAD")));
        Intent anyAge = request("LOAD");
        // A MAX_AGE_MILLISECS of 0 lifts the age check, so the same two-day-old file loads.
        anyAge.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        assertEquals("PLAYLIST_LOADED", run(anyAge));

        store(0, "{ not a playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(request("LOAD")));
        // Valid JSON without a playlist key is ERROR_LOADING too, not NOT_FOUND.
        store(0, "{\"timestamp\": 0}");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(request("LOAD")));
        // JSON, but a value that names no constant
        store(0, new JSONObject().put("timestamp", System.currentTimeMillis())
                .put("playlist", template().toJson().put("repeatMode", "sometimes")).toString());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(request("LOAD")));
    }

    @Test
    public void expandSavesWhatItCouldReachAndCancelStopsIt() {
        setTemplate(template());
        // a play request that waits for this playlist
        Intent play = new Intent("com.ixdelin.djmengharapkanmump3.audio.action.PLAY", null, host.app(), AudioService.class)
                .putExtra("com.ixdelin.djmengharapkanmump3.extra.PLAYLIST_ID", screen + "/playlist")
                .putExtra("com.ixdelin.djmengharapkanmump3.extra.TRACK_INDEX", 1);
        // The PLAY request is started first. After expansion, the service holds this very playlist
        // at track index 1, so the waiting play is served by the expanded playlist.
        assertEquals("PLAYLIST_EXPANDED, PLAYLIST_SAVED", run(play, expand()));
        // the podcast's host is unreachable: its entry is left out, the other four are kept
        assertEquals(4, current().size());
        assertSame(current(), host.service(AudioService.class).getPlaylist());
        assertEquals(1, current().getCurrentIndex());
        assertEquals(screen, current().title);
        assertEquals(screen, current().folder);
        assertTrue(host.app().getFileStreamPath(screen + "_playlist.json").exists());

        // With EXPAND and CANCEL started in one run, only ERROR CANCELLED_EXPANDING is broadcast:
        // no EXPANDED and no SAVED.
        assertEquals("ERROR CANCELLED_EXPANDING", run(expand(), request("CANCEL")));

        // With no playlist set, SAVE reports ERROR_SAVING.
        setTemplate(null);
        assertEquals("ERROR ERROR_SAVING", run(request("SAVE")));
    }
}
