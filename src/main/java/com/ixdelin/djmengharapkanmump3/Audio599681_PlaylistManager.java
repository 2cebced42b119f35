/*
 * Loads, expands and saves one playlist on an IntentService worker thread, keeping the current
 * playlist in a static field and reporting progress through a persisted status and local
 * broadcasts. onHandleIntent dispatches by action: load reads a stored playlist through
 * Playlist.PlaylistStore and checks its age, expand builds a new playlist from the loaded one plus
 * four string-array resources through Playlist.PlaylistBuilder and may then save it, and save
 * writes the loaded playlist. Every status change goes through updateStatus, which commits it to
 * SharedPreferences so the static query helpers can read it from other components. Cancel requests
 * are caught in onStartCommand on the main thread, so they can reach a store or builder that
 * onHandleIntent is still running. Expand and save need a prior successful load or a call to
 * setLoadedPlaylist.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599681_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share the getPackagePrefix prefix, while the extra keys below use
     * a different, spelled-out prefix; senders and receivers must use these exact strings.
     */
    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESOURCE_ARRAY_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ARRAY_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ARRAY_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ARRAY_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_LOAD_STATUS = "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS";
    /**
     * These four fields are volatile because onStartCommand and onDestroy run on the main thread
     * and touch them, or the objects they hold, while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; expand and save read it, and successful load and expand replace it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio599681_PlaylistManager() {
        super("Audio599681_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as no age limit; a load intent built
     * without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio599681_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

/**
 * A failed store sets ERROR_LOADING, a missing file NOT_FOUND and an old timestamp STALE, each
 * returning null; a cancelled store returns null with the status still LOADING, which
 * onHandleIntent then replaces with CANCELLED_LOADING.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // The store is kept in the field rather than a local so onStartCommand and onDestroy can mark
    // it cancelled while the load runs.
    loader = new Playlist.PlaylistStore();
    if (loader == null) {
        return null;
    }

    try {
        // Now is sampled before the read, so the age is measured from the start of the request and
        // the time spent loading is not counted.
        long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isFailed()) {
            updateStatus(LoadStatus.ERROR_LOADING);
        }
        if (loader.isCancelled() || loader.isFailed()) {
            return null;
        }

        // Check if the playlist is up-to-date
        long ageMillis = currentTime - loader.timestamp;
        // The age check runs only for a positive max age, so 0 (as createLoadIntent passes)
        // accepts any age. A negative age, meaning a timestamp later than now, also counts as
        // stale. With a max of one day and a timestamp 25 hours old, the result is STALE.
        if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
            updateStatus(LoadStatus.STALE);
            return null;
        }

        // On success the status becomes FRESH and AudioService is told before onHandleIntent sends
        // the loaded broadcast.
        Playlist loadedPlaylist = loader.getPlaylist(this);
        updateStatus(LoadStatus.FRESH);
        AudioService.onPlaylistLoaded(loadedPlaylist);
        return loadedPlaylist;
    } catch (FileNotFoundException e) {
        updateStatus(LoadStatus.NOT_FOUND);
    } catch (IOException e) {
        e.printStackTrace();
        updateStatus(LoadStatus.ERROR_LOADING);
    }
    return null;
}

    /**
     * Reads the name updateStatus stored under STATUS in the same preferences file, returning
     * UNKNOWN when nothing was ever written; valueOf throws IllegalArgumentException if the stored
     * text is not a LoadStatus constant name.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Must stay static because the static final fields above call it while the class initializes.
     */
    public static String getPackagePrefix() {
        return "com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that expand and save work on, without changing the status or
     * sending any broadcast.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio599681_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

/**
 * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
 * broadcast; otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING
 * on an IOException.
 */
private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
        updateStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    updateStatus(LoadStatus.SAVING);
    // The store wraps the playlist and sits in the shared field; onDestroy leaves it running while
    // the status is SAVING.
    loader = new Playlist.PlaylistStore(playlist);
    if (loader == null) {
        return;
    }

    try {
        if (loader == null) {
            throw new IOException();
        }
        loader.save(this, filename);
        updateStatus(LoadStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    } catch (IOException e) {
        e.printStackTrace();
        updateStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}

    /**
     * Sets the field, then persists its name; commit writes synchronously, which blocks only the
     * worker thread since every caller runs in onHandleIntent.
     */
    private void updateStatus(LoadStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.ixdelin.djmengharapkanmump3.Audio599681.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers set the status before calling;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_LOAD_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they need no running service and report the last
     * status written even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here, before any intent reaches onHandleIntent, because every broadcast path uses
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed mid-work, a running load is marked cancelled, but a store
        // in the middle of a save is left alone by the SAVING check.
        if (status != LoadStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load: LOADING is written first so isLoadingOrExpanding reports true for the whole
            // read.
            if (ACTION_LOAD.equals(action)) {
                updateStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age is a day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel flags are checked after loadPlaylist returns, so a cancel that
                    // lands after a successful read still discards the playlist and reports
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out, so a
                                // receiver calling getLoadedPlaylist sees the new one.
                                loadedPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(resultIntent);
                            }
                        } else {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            resultIntent.putExtra(EXTRA_LOAD_STATUS, status.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                } else {
                    updateStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand: without a loaded playlist there is nothing to build from, so it fails
                // with ERROR_EXPANDING and an error broadcast carrying no filename or id.
                updateStatus(LoadStatus.EXPANDING);
                Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist == null) {
                    updateStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist modifiedPlaylist = null;
                String currentPlaylistId = currentPlaylist.id;
                // Each missing resource id extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ARRAY_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ARRAY_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ARRAY_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ARRAY_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a missing one does not; savePlaylist
                // then reports ERROR_SAVING for the null name.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancel flag is checked only here, before building; a cancel during the build
                // is seen later through expander.isCancelled.
                if (cancelled) {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder copies the id, title, creator, info, annotation and image
                        // from the current playlist, and its tracks are added from the four
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.creator = currentPlaylist.creator;
                            expander.info = currentPlaylist.info;
                            expander.annotation = currentPlaylist.annotation;
                            expander.image = currentPlaylist.image;
                            modifiedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancelled builder gives CANCELLED_EXPANDING and a null result gives
                // ERROR_EXPANDING; otherwise the status becomes EXPANDED, AudioService is told,
                // the static playlist is replaced and broadcast, and an optional save moves the
                // status on to SAVED or ERROR_SAVING.
                if (expander == null || !expander.isCancelled()) {
                    if (modifiedPlaylist != null) {
                        updateStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(modifiedPlaylist);
                        if (modifiedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = modifiedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, modifiedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(modifiedPlaylist, filename);
                        }
                    } else {
                        updateStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static playlist holds, so a save before any load or
                // setLoadedPlaylist ends in ERROR_SAVING.
                updateStatus(LoadStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No need to handle the cancel action here
            }
        }
    }

    /**
     * IntentService hands intents to one worker thread in order, so a cancel handled only in
     * onHandleIntent would wait behind the job it targets; here it reaches the running store or
     * builder at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset on this instance, so load or expand intents still queued
            // behind the cancel also end as cancelled; stopSelf then lets onDestroy cancel what
            // remains.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
