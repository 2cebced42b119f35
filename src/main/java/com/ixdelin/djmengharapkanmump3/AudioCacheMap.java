/*
 * Holds the cache entries of one file in a concurrent map keyed by track uri. Any setter creates
 * an entry the first time it touches a key, while readers never create one: they fall back to
 * CacheItem.empty() or null. setState and setFlag notify the listener, but setPath and setProgress
 * change the entry silently. read and write convert the whole map to and from one JSON object, and
 * mergeFrom folds a second map into this one.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by track uri. Every state or flag change is reported to
 * itemListener; a local file dropped by a merge is deleted and reported to deleteListener. The
 * file itself is JSON in the app's files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Shared placeholder for "no map"; it is compared by identity and never filled.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Volatile so a listener set on one thread is seen on others. Each use copies it into a local
     * first, so clearing it between the null check and the call cannot cause a
     * NullPointerException.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.ItemStateListener itemListener;

    /**
     * ConcurrentHashMap rejects null keys. The readers therefore check key for null first, while
     * the setters, which go through entry, throw NullPointerException on a null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * CacheItem.empty() for a key with no entry.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Null for a key with no entry.
     */
    public CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : null;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public boolean hasFile(String key) {
        return getItem(key).hasFile();
    }

    /**
     * Only the setters and read call this, which keeps lookups from adding entries to the map.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public void setState(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        // The listener is called after the field is set, so a listener that reads the map sees the
        // new state.
        changed(key, state);
    }

    public void setFlag(String key, boolean cached) {
        CacheItem item = entry(key);
        item.cached = cached;
        // The listener gets the entry's existing state, because only the flag changed.
        changed(key, item.state);
    }

    public void setPath(String key, String path) {
        entry(key).path = path;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    private void changed(String key, CacheItem.CacheState state) {
        AudioCacheApi.ItemStateListener listener = itemListener;
        if (listener != null) {
            listener.onStateChanged(key, state);
        }
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixdelin.djmengharapkanmump3/cache/audio").getPath();
    }

    /**
     * A path in the cache folder that is unique to the key and ends with the uri's file name,
     * for example ".../3f2a9c1_song.mp3" for "http://host/music/song.mp3".
     */
    public String createPath(String key) {
        // Everything after the last slash, with characters outside letters, digits, dot,
        // underscore and hyphen turned into underscores. For example, "a/my song?.mp3" gives
        // "my_song_.mp3", a key with no slash keeps its whole text, and a key ending in a slash
        // gives an empty name.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Integer.toHexString prints the hash as unsigned, so a negative hash gives eight hex
        // digits with no minus sign.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Takes over the other map's entries. An entry of this map keeps its local file when the
     * other's has none; when both have files at different paths, this map's file is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Entries are matched by each incoming item's fileName, the same field that write uses as
        // the JSON key.
        for (CacheItem theirs : other.items.values()) {
            CacheItem mine = items.get(theirs.fileName);
            // Cases: if mine has a file and theirs has none, mine is kept. If both have files at
            // the same path, theirs replaces mine with nothing deleted. If both have files at
            // different paths, mine's file is deleted and then replaced. If mine is absent or has
            // no file, theirs is simply put.
            if (mine != null && mine.hasFile()) {
                if (!theirs.hasFile()) {
                    continue;
                }
                if (!mine.path.equals(theirs.path)) {
                    // The delete result, true or false, goes to the listener, and the entry is
                    // replaced either way.
                    boolean deleted = new File(mine.path).delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(mine.fileName, mine.path, deleted);
                    }
                }
            }
            // Merged entries are not reported to itemListener.
            items.put(theirs.fileName, new CacheItem(theirs));
        }
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        String text = Playlist.readText(context.openFileInput(fileName));
        // Fields below are set directly rather than through setState or setFlag, so no listener
        // would fire even if one were attached.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject stored = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                // state is required and must name a CacheState constant. cached, path and progress
                // fall back to false, null and 0 when absent.
                item.state = CacheItem.CacheState.valueOf(stored.getString("state"));
                item.cached = stored.optBoolean("cached");
                item.path = stored.optString("path", null);
                item.progress = stored.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + fileName, e);
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (CacheItem item : items.values()) {
                // JSONObject.put drops a key whose value is null, so a null path is left out, and
                // read restores it as null through optString's fallback.
                json.put(item.fileName, new JSONObject().put("state", item.state.name()).put("cached", item.cached)
                        .put("path", item.path).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Without the append flag, the file is replaced rather than extended. try-with-resources
        // closes the stream even if the write throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
