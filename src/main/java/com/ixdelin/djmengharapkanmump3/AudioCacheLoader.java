/*
 * Background service that loads one cache file off the main thread and reports the outcome by
 * local broadcast. The handler takes the file name from the request and parses the file through
 * AudioCacheMap.read. Only a successful parse reaches registerCacheMap. Every non-null request
 * then gets exactly one broadcast, whose action ends in the outcome word.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file, registers its map with AudioCacheService.registerCacheMap and answers
 * LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Shared by the extra keys and the broadcast action, so senders and receivers must build the
     * same full strings.
     */
    private static final String PREFIX = "com.ixdelin.djmengharapkanmump3.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String event = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Unreadable JSON also lands here, since read wraps parse failures in IOException.
            event = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", fileName);
        // Copied back unchanged, defaulting to false, so the receiver knows what the requester
        // asked for; this service never acts on it.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
