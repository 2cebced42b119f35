/*
 * Saves an AudioCacheMap to disk on a background worker. Each queued intent names a file, and the
 * map registered for that name with AudioCacheService is written there. A local broadcast of SAVED
 * or ERROR then carries the same file name back. onStartCommand moves the service into the
 * foreground before handing the intent to the IntentService queue, and onDestroy removes that
 * notification once the queue has drained. Subclasses keep this foreground handling and replace
 * only onHandleIntent.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file and answers SAVED or ERROR. It is
 * started as a foreground service, as is AudioCacheUpdater, which writes cache files too.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Package-private so that a subclass can give its worker thread its own name, as
     * AudioCacheUpdater does.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * A service started with startForegroundService must go to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the notification posted in onStartCommand; passing true also dismisses it.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        String event = "SAVED";
        try {
            // A name with no registered map is thrown as an IOException, so it takes the same
            // ERROR path as a failed write.
            if (cacheMap == null) {
                throw new IOException("No cache map for " + fileName);
            }
            cacheMap.write(this, fileName);
        } catch (IOException e) {
            event = "ERROR";
        }
        // The action ends in SAVED or ERROR, and receivers tell requests apart by the FILENAME
        // extra, which is copied back as received.
        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
