/*
 * Holds the cache record of one track for AudioCacheMap. Its mutable fields are volatile, so a
 * value written on one thread is seen by readers on another, and the copy constructor takes a
 * snapshot of an entry.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * One entry of an AudioCacheMap: the state of a track's download and playback, whether its local
 * file is present, the file's path and the saved play position.
 */
public class CacheItem {

    /**
     * The name goes out as the STATUS extra of AudioCache.broadcast.STATUS_CHANGE.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Shared by every caller of empty(), so a field written on it is seen by all of them.
     */
    private static final CacheItem EMPTY = new CacheItem((String) null);

    /**
     * The entry's key, the track uri, which is what AudioCacheService.getCachePath takes.
     */
    public final String fileName;
    public volatile CacheState state = CacheState.NONE;
    /**
     * Kept apart from path: hasFile looks only at the path, never at this flag.
     */
    public volatile boolean cached;
    public volatile String path;
    public volatile int progress;

    public CacheItem(String key) {
        this.fileName = key;
    }

    /**
     * Copies the volatile fields one at a time, so a copy taken while another thread writes may
     * mix old and new values.
     */
    CacheItem(CacheItem item) {
        this(item.fileName);
        state = item.state;
        cached = item.cached;
        path = item.path;
        progress = item.progress;
    }

    /**
     * A shared entry with no key, no file and the NONE state.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    boolean hasFile() {
        // An empty path counts as no file, the same as null.
        return path != null && path.length() > 0;
    }
}
