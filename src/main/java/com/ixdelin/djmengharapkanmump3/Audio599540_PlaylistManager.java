/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result through local broadcasts. Every request records a LoadStatus both in a
 * volatile field and in private shared preferences, so the static readStatus, isLoading, isSaving
 * and isExpanding helpers can be queried from any context. The loaded or expanded playlist is held
 * in a static field shared across service instances, and EXPAND and SAVE work on whatever that
 * field holds, so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand
 * on the main thread, where it flags the running store and builder and stops the service.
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

/**
 * Playlist manager service
 **/
public class Audio599540_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; LOAD and EXPAND write it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Create an intent for the loading intent service
     * 
     * @param context Context
     * @param fileName Filename
     * @return the newly created intent
     **/
    static Intent createLoadIntent(Context context, String fileName) {

        // The maxAge of 0 makes loadPlaylist accept a stored playlist of any age; without this
        // extra, onHandleIntent would fall back to one day.
        Intent loadIntent =
            new Intent("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.LOAD", null, context,
                Audio599540_PlaylistManager.class);
        loadIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);

        return loadIntent;
    }

    /** Manager for local broadcasts from this service **/
    private LocalBroadcastManager broadcastManager;

    /** Current load status **/
    private volatile LoadStatus status;

    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark the running load or
     * save as cancelled from another thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Builder for the running EXPAND, kept in a field so onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand; LOAD checks it after loading, and EXPAND checks it
     * before building.
     */
    private volatile boolean cancelled;

    /**
     * Constructor
     **/
    public Audio599540_PlaylistManager() {

        super("Audio599540_PlaylistManager");

        // UNKNOWN holds only in memory; the preferences copy is not touched until the first
        // setStatus.
        this.status = LoadStatus.UNKNOWN;
    }

    /**
     * Load playlist
     * 
     * @param path File name
     * @param maxAge Maximum age for the fresh data
     * @return Loaded playlist, if any
     */
    private Playlist loadPlaylist(String path, long maxAge) {

        // Returns null when the store is cancelled, fails, is stale, is missing or hits an I/O
        // error; a cancelled store leaves the status as the caller set it.
        Playlist playlist = null;

        this.playlistStore = new Playlist.PlaylistStore();
        if (this.playlistStore == null) {
            return playlist;
        }
        try {
            // The time is taken before the load, so the time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            this.playlistStore.load(this, path);
            if (this.playlistStore.isCancelled()) {
                return playlist;
            } else if (this.playlistStore.isFailed()) {
                setStatus(LoadStatus.ERROR_LOADING);
                return playlist;
            }
            final long age = now - this.playlistStore.timestamp;
            // For example, with a maxAge of one day a store saved two days ago is STALE. A
            // timestamp in the future also counts as stale, and a maxAge of 0 or less accepts any
            // age.
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(LoadStatus.STALE);
                return playlist;
            }

            // The playlist is built only after the freshness check, and AudioService is told about
            // it before onHandleIntent sends its broadcast.
            playlist = this.playlistStore.getPlaylist(this);
            setStatus(LoadStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // A missing file gets its own status, NOT_FOUND; this catch has to come before the
            // IOException catch because FileNotFoundException is a subclass of IOException.
            setStatus(LoadStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Read service status
     * 
     * @param context Context
     * @return Service status
     **/
    static LoadStatus readStatus(ContextWrapper context) {

        // Default status
        LoadStatus status = LoadStatus.UNKNOWN;

        // Get preferences
        SharedPreferences prefs =
            context.getSharedPreferences("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {

            // The stored string is an enum constant name written by setStatus, and valueOf maps it
            // back to the constant.
            status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    } // readStatus

    /**
     * Get action prefix
     * 
     * @return Action prefix
     **/
    public static String getActionPrefix() {

        // The prefix matches the start of every action and broadcast action string used here, such
        // as action.LOAD, though not the extra keys, which use a different prefix.
        return "com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.";
    } // /getActionPrefix


    static void setCurrentPlaylist(Playlist playlist) {

        Audio599540_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Save playlist
     * 
     * @param playlist Playlist to save
     * @param path Filename to save
     */
    private void savePlaylist(Playlist playlist, String path) {

        // A null playlist, a null path or an empty path gives ERROR_SAVING and an error broadcast;
        // the broadcast carries no playlist id.
        if (playlist == null || path == null || "".equals(path)) {

            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(path, null);

            return;
        }

        setStatus(LoadStatus.SAVING);

        // Save playlist to storage
        this.playlistStore = new Playlist.PlaylistStore(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.save(this, path);
            // SAVED is stored before the broadcast, so receivers that call readStatus already see
            // it.
            setStatus(LoadStatus.SAVED);

            // Broadcast playlist saved action
            Intent intent = new Intent();
            intent.setAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", path);
            this.broadcastManager.sendBroadcast(intent);
            return;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Error saving
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(path, null);
    } // /savePlaylist

    /**
     * Store specified status on disk
     * 
     * @param status Status
     **/
    private void setStatus(LoadStatus status) {

        // The field serves this instance, including the status extra in broadcasts; the
        // preferences copy serves the static readers.
        this.status = status;

        // Get preferences
        SharedPreferences prefs =
            getSharedPreferences("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        // Edit preferences
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        // Store status
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows; this is acceptable because it runs on the worker thread.
        editor.commit();
    }// /setStatus

    /**
     * Send error broadcast
     * 
     * @param path Source path, if known
     * @param playlistId Source playlist id, if known
     **/
    private void broadcastError(String path, String playlistId) {

        // The status extra reports whatever setStatus last stored, so callers set the failure
        // status before calling this; the filename and playlist id extras are added only when they
        // are known.
        Intent intent = new Intent();
        intent.setAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS", this.status.name());
        if (path != null) {
            intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", path);
        }
        if (playlistId != null) {
            intent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    } // /broadcastError


    static Playlist getCurrentPlaylist() {

        return Audio599540_PlaylistManager.currentPlaylist;
    }

    /**
     * Return true if playlist is expanding
     * 
     * @param context Context
     * @return True if playlist is expanding, false otherwise
     **/
    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == LoadStatus.EXPANDING;
    } // /isExpanding

    /**
     * Return true if playlist is loading
     * 
     * @param context Context
     * @return True if playlist is loading or expanding, false otherwise
     **/
    static boolean isLoading(ContextWrapper context) {

        // EXPANDING counts as loading as well as LOADING.
        switch (readStatus(context)) {

            case LOADING:
            case EXPANDING: {

                return true;
            }

            default: {

                return false;
            }
        } // /switch

    } // /isLoading

    /**
     * Return true if playlist is saving
     * 
     * @param context Context
     * @return True if playlist is saving or expanding, false otherwise
     **/
    static boolean isSaving(ContextWrapper context) {

        // EXPANDING counts as saving too, because an expand can end in a save.
        switch (readStatus(context)) {

            case SAVING:
            case EXPANDING: {

                return true;
            }

            default: {

                return false;
            }
        } // /switch

    } // /isSaving

    /**
     * Obtain the local broadcast manager on create
     **/
    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast path uses this manager; the framework runs onCreate before any intent
        // reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

    } // /onCreate

    /**
     * {@inheritDoc}
     **/
    @Override
    public void onDestroy() {

        // An active store is cancelled unless a save is in progress, so an ongoing write is left
        // to finish; an active expander is cancelled in either case.
        if (this.status != LoadStatus.SAVING) {
            if (this.playlistStore != null
                && (this.playlistStore.isStarted() || this.playlistStore.isRunning())) {

                // Stop current store activity
                this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        if (this.playlistExpander != null
            && (this.playlistExpander.isStarted() || this.playlistExpander.isRunning())) {

            this.playlistExpander.cancel();
        }

        // Finalize service destroy
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     **/
    @Override
    protected void onHandleIntent(Intent intent) {

        // No intent
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.LOAD".equals(action)) {

            setStatus(LoadStatus.LOADING);

            final String fileName = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME");
            final long maxAge =
                intent.getLongExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Load playlist from storage
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation is checked after the load returns, so a CANCEL during the load yields
            // CANCELLED_LOADING instead of any status the loader set.
            if (this.cancelled
                || (this.playlistStore != null && this.playlistStore.isCancelled())
                || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Here the status left by loadPlaylist is NOT_FOUND, STALE or ERROR_LOADING, and it
            // goes out in the status extra.
            if (playlist == null) {
                // Broadcast playlist not loaded action
                Intent newIntent = new Intent();
                newIntent.setAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.STATUS", this.status.name());
                newIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(newIntent);
            } else {

                if (playlist != null) {
                    // Broadcast playlist loaded action
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Store playlist within this service
                    currentPlaylist = playlist;

                    newIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME", fileName);
                    newIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(newIntent);
                }
            }
            return;
        }
        if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.EXPAND".equals(action)) {

            setStatus(LoadStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            playlistId = playlist.id;
            // Each extra is the resource id of a string array; the four arrays go to addTracks
            // side by side.
            final int filesResId =
                intent.getIntExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId =
                intent.getIntExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId =
                intent.getIntExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId =
                intent.getIntExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String savePath =
                intent.getStringExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null one does not, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                !"".equals(savePath)
                    && intent.getBooleanExtra(
                        "com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            final Resources res = this.getResources();

            // A CANCEL that arrived before the expansion starts ends the request here, before any
            // builder is created.
            if (this.cancelled) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                // Create playlist builder from this playlist
                if (playlist != null && res != null) {
                    this.playlistExpander =
                        new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (this.playlistExpander != null) {

                        // Setup resource expansion
                        final String[] filesRes = res.getStringArray(filesResId);
                        final String[] titlesRes = res.getStringArray(titlesResId);
                        final String[] descriptionsRes =
                            res.getStringArray(descriptionsResId);
                        final String[] trackTypesRes =
                            res.getStringArray(trackTypesResId);

                        // Setup playlist expansion properties
                        this.playlistExpander.creator = playlist.creator;
                        this.playlistExpander.info = playlist.info;
                        this.playlistExpander.annotation = playlist.annotation;
                        this.playlistExpander.image = playlist.image;

                        // Expand playlist
                        playlist = this.playlistExpander.addTracks(filesRes, titlesRes,
                            descriptionsRes, trackTypesRes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // Covers a cancel that hit the builder while addTracks or build was running.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {

                setStatus(LoadStatus.EXPANDED);

                // AudioService is handed the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {

                    // Broadcast playlist expanded action
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Overwrite the current playlist
                    currentPlaylist = playlist;

                    newIntent.putExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id);
                    this.broadcastManager.sendBroadcast(newIntent);
                }
                // The save runs after the EXPANDED broadcast, moving the status on to SAVING and
                // then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, savePath);
                }
            } else {

                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.SAVE".equals(action)) {

            // Saves whatever playlist is current, which is the last loaded or expanded one.
            setStatus(LoadStatus.SAVING);

            Playlist playlist = currentPlaylist;

            final String path =
                intent.getStringExtra("com.ixdelin.djmengharapkanmump3.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, path);
            return;
        }
        // A CANCEL intent still reaches this queue through super.onStartCommand, but it has no
        // work left to do here.
        if ("com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.CANCEL".equals(action)) {

            // Cancelling is handled in onStartCommand
        }

    } // /onHandleIntent

    /**
     * {@inheritDoc}
     **/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null
            && "com.ixdelin.djmengharapkanmump3.Audio599540.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
            this.cancelled = true;

            // Store
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist
                    .PlaylistStore.StoreState.CANCELLED;
            }

            // Expander
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // stopSelf asks the framework to stop the service; the CANCEL intent is still passed
            // to super below.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

} // /class Audio599540_PlaylistManager
