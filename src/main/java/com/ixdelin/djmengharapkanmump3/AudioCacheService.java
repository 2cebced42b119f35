/*
 * Keeps the in-memory table of cached audio items for one named cache file at a time and drives
 * helper services by intents: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches audio, and AudioCacheUpdater is sent a SET_DOWNLOADED request for a
 * download tagged with another cache file. Their replies arrive as local broadcasts on four inner
 * receivers registered in onCreate. These update the current map, the filename fields and the
 * download counters, then republish AudioCache events. Maps are also kept in a static registry
 * keyed by file name, so switching files can reuse a map instead of reloading it. Downloads raise
 * activeDownloads and keep the service in the foreground; when the last one ends, the cache is
 * saved if it changed after the last completed save, and the notification is removed.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance has one current cacheMap paired with currentFilename. The same map objects are
 * also stored in the static cachesByName registry, so a file switched away from can be found again
 * without reading its file.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the current cacheMap belongs to; it stays empty until switchCache
     * sets it. Downloads and cancels are tagged with it, so downloader replies can be matched back
     * to this cache even after the map has changed.
     */
    private String currentFilename = "";
    /**
     * Name of the file an AudioCacheSaver run is writing. startSaver refuses a second save of the
     * same name while it is set, and each saver reply for it clears it back to empty.
     */
    private String savingFilename;
    /**
     * A file name to be loaded once the running save replies; each saver reply loads it and clears
     * it. loadFile and a LOADED reply for the same name also clear it, so it is not loaded twice.
     */
    private String queuedFilename = "";
    /**
     * Name of the file a plain AudioCacheLoader run is reading. loadFile skips a second request
     * for the same name, and a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply for it clears it
     * again.
     */
    private String loadingFilename;

    /**
     * Wall-clock millis of the latest item state change or applied load; hasChanged compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that replied SAVED, copied from saveStartTime rather than taken
     * at reply time.
     */
    private long lastSaveTime;
    /**
     * When the running save started: a change after it may be missing from the file it writes.
     */
    private long saveStartTime;
    /**
     * Keys of downloads started or seen starting by this instance. Empty is represented by null,
     * so each terminal event that removes the last key resets the field to null and isPending
     * checks null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates only change the text
     * and the progress bar.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Optional observer that itemListener forwards every item state change to after the
     * STATUS_CHANGE broadcast; null means no forwarding.
     */
    private AudioCacheApi.ItemStateListener listener;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Count of downloads that hold the service in the foreground. downloadFile raises it; terminal
     * downloader and updater events lower it and clamp it at zero. On reaching zero, the cache is
     * saved if changed and the foreground notification is removed.
     */
    private int activeDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Local in-process broadcast channel, used both to receive helper replies and to publish
     * AudioCache events. It is assigned in onCreate, so no receiver or broadcast helper can work
     * before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from loadCache and
     * fold another file's map into the current one. All other replies finish a plain loadFile
     * request, matched against currentFilename or loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The merge branch below ignores a reply naming the current file, so a map is
                    // never merged into itself.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean needDelete = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Only a map already registered under that name in cachesByName is
                            // merged. With none registered, nothing changes, needDelete stays
                            // false, and no LOADED event is sent.
                            AudioCacheMap filemap = getCacheMap(filename);
                            if (filemap != null) {
                                needDelete = true;
                                if (filemap != null) {
                                    // The service's listeners are moved onto the file's map before
                                    // it becomes current, so its later state changes and deletions
                                    // still reach this service.
                                    filemap.deleteListener = mapListener;
                                    filemap.itemListener = itemListener;
                                    if (filemap != cacheMap && cacheMap != null) {
                                        // The file's map takes in the current map's entries
                                        // through mergeFrom, and then replaces cacheMap as the map
                                        // this service works on.
                                        filemap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = filemap;
                                    // Re-registered under the current file name, so a later switch
                                    // back to this file finds the merged map instead of the old
                                    // one.
                                    registerCacheMap(currentFilename, cacheMap);
                                }
                                // The merged file lives in app-private storage (getFileStreamPath)
                                // and is deleted in the background; the delete result is not used.
                                File preffile = getFileStreamPath(filename);
                                String path = preffile.getAbsolutePath();
                                if (preffile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteComplete(boolean deleted) {
                                            // the merged cache file is no longer needed, result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Marking the name not found makes loadCache skip this file from
                                // now on, and dropping its registry entry leaves the merged map
                                // reachable only under the current name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cachesByName != null) {
                                    cachesByName.remove(filename);
                                }
                            }
                        }
                        if (needDelete) {
                            // Counting the merge as a change makes hasChanged true, so the next
                            // saveIfChanged writes the merged entries to the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // When this reply answers the running load, loadingFilename is still this
                        // name while switchCache runs. If switchCache finds no registered map, its
                        // own loadFile call therefore sees the name still loading and starts no
                        // second loader. With a registered map, load=true merges the held entries
                        // into it.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // The loaded state is counted as a change, so it is written back at the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        // A finished load for a file that is not current only announces LOADED;
                        // the current map is not switched.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                // Loader replies are acted on only when they match the one plain load this service
                // is waiting for.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is recorded as not found, so loadCache stops
                // asking for it. For a plain load, it becomes a generic ERROR event with an empty
                // FILE extra.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped without any event; only the awaited plain load
                // reports ERROR and clears loadingFilename.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    // cache maps shared between service instances, keyed by cache file name
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Adds or replaces the map stored under filename, or removes the entry when cachemap is null;
     * a null or empty name does nothing. The ConcurrentHashMap is created on first use and, being
     * static, outlives any one service instance.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cachemap) {
        if (filename != null && filename.length() > 0) {
            if (cachesByName == null) {
                cachesByName = new ConcurrentHashMap<>();
            }
            if (cachesByName != null) {
                if (cachemap != null) {
                    cachesByName.put(filename, cachemap);
                }
                else {
                    cachesByName.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when no map is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cachemap = null;
        if (filename != null && filename.length() > 0 && cachesByName != null) {
            cachemap = cachesByName.get(filename);
        }
        return cachemap;
    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFilename; replies for other names are
     * ignored. Every outcome clears savingFilename so a new save can start, then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.djmengharapkanmump3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The time the save started is used instead of now, so a change made while the
                    // save was writing stays pending. Example: the save starts at 4000, a change
                    // comes at 4500 and SAVED arrives at 5000; lastSaveTime becomes 4000, and 4500
                    // > 4000 keeps hasChanged true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load is only started here, after the save has replied;
                        // loadFile then clears queuedFilename itself, and the next line clears it
                        // again.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so whatever was unsaved before
                    // stays counted as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save also leaves lastSaveTime unchanged and reports only a generic
                    // ERROR; the queued load still proceeds.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is applied to the current map when its cache name
     * equals currentFilename or the map already tracks its key. A finished download tagged with
     * another cache file is also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cachename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.AUDIO_CACHE_FILENAME");
            // cachename is the AUDIO_CACHE_FILENAME that downloadFile or cancelDownload attached,
            // which is currentFilename as it was when the request was sent. After a switch, older
            // downloads no longer match.
            boolean currentFile = (cachename != null && cachename.equals(currentFilename));
            if ("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
                // isTracked is consulted only when the names differ, so a download for another
                // file still updates the current map when that map holds the same key.
                if (key != null && key.length() > 0 && (currentFile || cacheMap.isTracked(key))) {
                    String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Recorded as pending so that the matching terminal event lowers
                    // activeDownloads; adding a key already in the set leaves it unchanged.
                    addPendingDownload(key);
                    broadcastDownloading(key, filename);
                }
            }
            if ("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cacheMap.isTracked(key)) {
                        String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH");
                        // A completed download sets the item's file flag and DOWNLOADED state
                        // before the autoplay intent fires, so whatever it starts sees the item as
                        // downloaded.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent that was cancelled is ignored; the download
                                    // still completes normally.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // Evaluated before the key is removed, because isPending reads
                        // pendingDownloads. A download for the current file counts even when this
                        // instance never saw it start.
                        boolean countedDownload = currentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        if (countedDownload) {
                            --activeDownloads;
                            // Clamping at zero keeps extra terminal events from pushing the count
                            // negative. Example: two downloads give 2; the first DOWNLOADED gives
                            // 1 and keeps the notification; the second gives 0, saves if changed
                            // and leaves the foreground.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map tracked the key. A download tagged with
                    // another cache file is recorded in that file by AudioCacheUpdater, started as
                    // a foreground service. It receives all the downloader's extras plus the cache
                    // name, key and path.
                    if (!currentFile) {
                        String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH");
                        if (cachename != null && !cachename.isEmpty() && key != null &&
                            !key.isEmpty() && filename != null && !filename.isEmpty()) {
                            Intent updateintent = new Intent("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateintent.putExtras(intent.getExtras());
                            }
                            updateintent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUDIO_CACHE_FILENAME", cachename);
                            updateintent.putExtra("com.ixdelin.djmengharapkanmump3.extra.KEY", key);
                            updateintent.putExtra("com.ixdelin.djmengharapkanmump3.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateintent);
                        }
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress only updates the shared notification; the item's state and the counters
                // are left untouched.
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.isTracked(key))) {
                    long progress = intent.getLongExtra("com.ixdelin.djmengharapkanmump3.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixdelin.djmengharapkanmump3.extra.TOTAL_BYTES", 0);
                    String text = "";
                    String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH");
                    if (filename != null) {
                        text = filename;
                        int index;
                        // The notification shows only the last path segment: for example,
                        // /cache/audio/song.mp3 shows song.mp3. A backslash is looked for only
                        // when there is no slash, and a name with neither is shown whole.
                        index = text.lastIndexOf('/');
                        if (index < 0) {
                            index = text.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            text = text.substring(index + 1);
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // Both byte counts default to 0 when absent and are narrowed to int for
                    // setProgress.
                    Notification notification = builder
                            .setContentText(text)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.isTracked(key))) {
                    // The item is marked CANCELLED in any case. The counter is lowered only for a
                    // download that was counted, using the same rule as DOWNLOADED.
                    cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    if (currentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (currentFile || cacheMap.isTracked(key))) {
                    cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE is published inside the FILE extra of the
                    // AudioCache ERROR broadcast. Without one, a generic error with an empty FILE
                    // is sent.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILE", message);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        broadcastError();
                    }
                    if (currentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that were handed on to another cache file.
     * Only keys still pending here affect the counter; a successful save is announced as
     * DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.PATH");
                    boolean isAutoPlay = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", false);
                    if (isAutoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    // A key is still pending here only if the downloader receiver did not settle
                    // it. That happens when the download's cache name is not current and the
                    // current map does not track the key. A key settled there is gone, so only
                    // DOWNLOADED is sent.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filename);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, filename);
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands out a LocalBinder over this instance, so bound clients call the
        // AudioCacheApi methods directly, in the same process.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all had
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every receiver registration and broadcast below goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. This channel is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already built a map, but with no itemListener. This replaces a
        // null map or the shared EMPTY instance and then attaches itemListener, so state changes
        // reach the service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.itemListener = itemListener;

        // Each receiver is created and registered once per instance; onDestroy unregisters it and
        // nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djmengharapkanmump3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver resets savingFilename, so no earlier name blocks
                // startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, loadingFilename is reset so loadFile does not skip a name as already
                // loading.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixdelin.djmengharapkanmump3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so replies arriving during teardown no longer reach this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // A final save is requested if anything changed; startSaver registers the map under the
        // file name before starting the saver.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.itemListener = null;
            // The map may stay reachable through the static registry after this instance is gone.
            // Detaching the listeners stops it from calling back into a destroyed service.
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent that carries an action. START_NOT_STICKY means the system will
        // not recreate the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.ixdelin.djmengharapkanmump3.AudioCache.action.START")) {
            // nothing to do, the service only has to be running
        }
        else if (action.equals("com.ixdelin.djmengharapkanmump3.AudioCache.action.SAVE_CACHE")) {
            String cachename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCache passes on the empty name and startSaver ignores it.
            if ((cachename == null || cachename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                cachename = currentFilename;
            }
            boolean changesOnly = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save starts only when hasChanged. Without it, the save
            // always starts, subject to startSaver's own checks.
            if (!changesOnly || hasChanged()) {
                saveCache(cachename);
            }
        }
        else if (action.equals("com.ixdelin.djmengharapkanmump3.AudioCache.action.LOAD_CACHE")) {
            String cachename = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME");
            if ((cachename == null || cachename.length() == 0) && currentFilename != null &&
                    currentFilename.length() > 0) {
                cachename = currentFilename;
            }
            // loadFile does nothing for an empty name or a name already loading.
            loadFile(cachename);
        }
        else if (action.equals("com.ixdelin.djmengharapkanmump3.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.ixdelin.djmengharapkanmump3.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", false);
            PendingIntent pendintent = intent.getParcelableExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY_INTENT");
            // The result of downloadFile is not reported back to whoever sent this intent.
            downloadFile(url, overwrite, autoplay, pendintent);
        }
        else if (action.equals("com.ixdelin.djmengharapkanmump3.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI");
            deleteCacheFile(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    final boolean isPending(String key) {
        // False for a null key or when no download is pending.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public final boolean enqueueDownload(String key) {
        // A download without overwrite or autoplay, so an existing local file is reused instead of
        // being fetched again.
        return downloadFile(key, false, false, null);
    }

    @Override
    public final void cancelDownload(String key) {
        // Ignored when there is no map or the key is null or empty.
        if (cacheMap == null || key == null || key.length() == 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(key);
        // Only QUEUED or DOWNLOADING items send a CANCEL to FileDownloader. The state change waits
        // for its CANCELLED event, which currentFilename lets the downloader receiver match to
        // this cache.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.ixdelin.djmengharapkanmump3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", key);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    @Override
    public final boolean deleteCacheFile(String key) {
        // Returns false with no map, an empty key, NetworkPolicy not allowing it, or no file
        // recorded for the key. Otherwise it returns true, even for an empty path where nothing is
        // changed.
        if (cacheMap == null || key == null || key.length() == 0 || !NetworkPolicy.isAllowed()
                || !cacheMap.hasFile(key)) {
            return false;
        }
        String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File preffile = new File(path);
            if (preffile.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteComplete(boolean result) {
                        if (result) {
                            // Applied only after a successful delete; cacheMap is read when the
                            // callback runs, not when the delete started.
                            cacheMap.setFlag(key, false);
                            cacheMap.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
                return true;
            }
            // A recorded path whose file is already gone is reset to no file and READY at once,
            // with no DELETED broadcast.
            cacheMap.setFlag(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public final boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent pendintent) {
        boolean result = false;

        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            // With overwrite unset, an existing local file is reused and announced as
            // ALREADY_IN_CACHE, and an autoplay request plays it. No downloader is started in
            // that case.
            if (!overwrite && cacheMap.hasFile(key)) {
                String localpath = cacheMap.getPath(key);
                File preffile = new File(localpath);
                // A recorded file flag is not enough: the file must also exist on disk, or the key
                // is downloaded again.
                if (preffile.exists()) {
                    cacheMap.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, localpath);
                    if (autoplay && pendintent != null) {
                        try {
                            pendintent.send();
                        } catch (PendingIntent.CanceledException exc) {
                        }
                    }
                    return true;
                }
            }
            if (NetworkPolicy.isAllowed()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised and the service goes foreground for each download
                // started. Each terminal downloader or updater event lowers the counter again.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                // Set before the downloader starts, so cancelDownload can already cancel the item
                // while it waits.
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                File directory = new File(cacheMap.getDirectory());
                // Creates the cache directory and any parents; the result is not checked.
                directory.mkdirs();
                // A new path is created for every download and stored in the map, and TO_PATH is
                // read back from the map.
                String localpath = cacheMap.createPath(key);
                cacheMap.setPath(key, localpath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", key);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendintent != null) {
                    intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.AUTOPLAY_INTENT", pendintent);
                }
                // The downloader is always told not to overwrite. The caller's overwrite flag only
                // decides above whether an existing file is reused.
                intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixdelin.djmengharapkanmump3.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptable);
                startService(intent);
                // Marked pending after the start request, so a repeated downloadFile for this key
                // returns true at the isPending check without starting another download.
                addPendingDownload(key);
                result = true;
            }
        }
        return result;
    }

    public final String getCachePath(String key) {
        // Empty when there is no map; otherwise whatever the map returns for the key.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    public final boolean hasCacheFile(String key) {
        boolean value = false;
        if (cacheMap != null) {
            value = cacheMap.hasFile(key);
        }
        return value;
    }

    public final boolean isTracked(String key) {
        boolean tracked = false;
        if (cacheMap != null) {
            tracked = cacheMap.isTracked(key);
        }
        return tracked;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        // Falls back to CacheItem.empty() when no map exists, so callers receive an item object
        // instead of null.
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final void switchFile(String filename) {
        // Expects a non-null name; an empty name or the current name does nothing.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            // From no current file, the target's map takes in the current entries (load=true).
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Between two named files, the current map is registered and saved under the old name,
            // then the target is used as it is (load=false). Example: switching from a to b
            // registers and saves a, then reuses b's registered map or starts loading b into a new
            // one.
            registerCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        // Reached with a null map as well, in which case nothing is saved first.
        switchCache(filename, false);
    }

    public final void loadCache(String filename) {
        // Expects a non-null name; an empty name does nothing.
        if (filename.length() <= 0) {
            return;
        }
        boolean notfound = false;
        if (filename.length() > 0) {
            // The notfound_ flag read here is the one markNotFound writes in the same private
            // preferences file.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                notfound = prefs.getBoolean(key, false);
            }
        }
        if (notfound) {
            return;
        }
        // Only another file is requested, flagged MERGE_AND_DELETE, so the loader reply merges it
        // into the current map and deletes it.
        if (!filename.equals(currentFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME", filename);
            intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void switchCache(String filename, boolean load) {
        // With no registered map, a new empty map becomes current and is registered, and a plain
        // load is requested to fill it. With a registered map, the listeners are moved onto it;
        // when load is true and it differs from the current map, it takes in the current entries
        // first.
        AudioCacheMap newmap = getCacheMap(filename);
        if (newmap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.itemListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newmap.deleteListener = mapListener;
            newmap.itemListener = itemListener;
            if (load && cacheMap != null && newmap != cacheMap) {
                newmap.mergeFrom(cacheMap);
            }
            cacheMap = newmap;
        }
        // Set last in both branches; the LOADED reply compares its name with this value.
        currentFilename = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    final void loadFile(String filename) {
        // Only one load is tracked. Starting another name replaces loadingFilename, so a reply for
        // the earlier name no longer matches unless that name is current.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME", filename);
        // Set before the start request, so a reply or a repeated call never sees the name as not
        // yet loading.
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    private void startSaver(String filename, AudioCacheMap cachemap) {
        // Skips an empty name, a null map, or a name already being saved.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cachemap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts.
        registerCacheMap(filename, cachemap);
        intent.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME", filename);
        savingFilename = filename;
        // Taken just before the start request, so every change after it counts as unsaved until a
        // later SAVED reply.
        saveStartTime = System.currentTimeMillis();
        // ContextCompat uses startForegroundService from API 26 and startService below it.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Sets notfound_<filename> to true in the private preferences that loadCache reads; apply
     * writes in the background. No method in this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {
        // Always saves to currentFilename; when that is empty, startSaver returns without saving.
        if (hasChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * True when a change happened after the last completed save started. For example, a change at
     * 5000 ms and a save started at 4000 ms gives true. lastSaveTime moves only when a SAVED reply
     * arrives.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the audio_cache channel created in onCreate. The notification is ongoing and alerts
     * only once, so repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each broadcast helper publishes one AudioCache event on the local channel with
     * CATEGORY_DEFAULT added, the same category the filters in onCreate require for incoming
     * events.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", key);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", key);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A generic error with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * FILE carries the key and ERROR_MESSAGE the text, while the downloader ERROR path puts its
     * message into FILE instead.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", key);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FROM_URI", key);
        broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void addPendingDownload(String key) {
        // The set is created on demand to match the removals that reset it to null once it is
        // empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Turns deletion results reported by AudioCacheMap into DELETED or ERROR events, as
     * deleteCacheFile's own callback does. Declared before cacheMap, so it is already assigned
     * when that field's initializer passes it.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Package-visible current map. itemListener is declared below and is still null when this
     * initializer runs, so onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every item state change marks the cache as changed for hasChanged. It then publishes
     * STATUS_CHANGE, with the state's enum name and the key in FILE, and finally forwards the
     * change to listener when one is set.
     */
    private AudioCacheApi.ItemStateListener itemListener = new AudioCacheApi.ItemStateListener() {
        @Override
        public final void onStateChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.ixdelin.djmengharapkanmump3.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.STATUS", state.name());
            broadcast.putExtra("com.ixdelin.djmengharapkanmump3.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            if (listener != null) {
                listener.onStateChanged(key, state);
            }
        }
    };

}
