/*
 * Declares what a bound screen may call on the audio cache, every call keyed by a track's string
 * key, plus a listener for entry changes.
 */
package com.ixdelin.djmengharapkanmump3;

import android.app.PendingIntent;

/**
 * What screens can ask of the audio cache once it is bound.
 */
public interface AudioCacheApi {

    /**
     * Told of every state or flag change of an entry.
     */
    interface ItemStateListener {
        /**
         * With AudioCacheMap as the source, the state passed is the entry's current state, also
         * when only the flag changed.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    void setItemState(String key, CacheItem.CacheState state);

    void setItemFlag(String key, boolean flag);

    /**
     * Sets the saved play position of the entry.
     */
    void setProgress(String key, int progress);

    boolean enqueueDownload(String key);

    void cancelDownload(String key);

    boolean deleteCacheFile(String key);

    boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent pendintent);
}
