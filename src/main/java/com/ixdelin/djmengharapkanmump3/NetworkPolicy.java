/*
 * Decides cache access from the external storage state alone.
 */
package com.ixdelin.djmengharapkanmump3;

import android.os.Environment;

/**
 * Whether the audio cache may be used. The cache lives on external storage (see
 * AudioCacheMap.getDirectory), so it can be read while that storage is mounted, even read-only,
 * and written, by downloads and deletes, only while it is mounted writable.
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCacheReadable() {
        // MEDIA_MOUNTED_READ_ONLY allows reads but not downloads, which test isAllowed.
        return isAllowed() || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }

    /**
     * Uses the same test as isAllowed, because writing the cache needs writable storage.
     */
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }
}
