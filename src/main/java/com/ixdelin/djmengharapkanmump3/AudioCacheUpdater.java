/*
 * Records one finished download in a cache file, running on the inherited foreground worker. It
 * takes the map already registered under the file name, or reads the file, or starts an empty map
 * when no file exists yet. It then marks the key as downloaded at the given path and writes the
 * map back. The result goes out as a local SAVED or ERROR broadcast.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY at PATH, in a cache file other than the current
 * one (AUDIO_CACHE_FILENAME) and answers SAVED with the request's extras, or ERROR with its KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is ignored, though the inherited onStartCommand has still put
        // the service in the foreground.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        try {
            // A map in use under that name is updated in place, else the file is.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file means nothing has been recorded yet, so an empty map is used;
                    // any other read failure falls through to ERROR.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            cacheMap.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            cacheMap.setFlag(key, true);
            cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
            cacheMap.write(this, fileName);
            // The request's extras are copied only after the write succeeds, so an ERROR broadcast
            // carries the KEY alone.
            broadcast.putExtras(intent);
        } catch (IOException e) {
            // Replaces the SAVED action the broadcast was built with.
            broadcast.setAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            broadcast.putExtra(PREFIX + "extra.KEY", key);
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
