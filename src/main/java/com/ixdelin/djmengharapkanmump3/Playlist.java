/*
 * Holds a playlist's tracks and its cursor, and moves the cursor by repeat and shuffle mode
 * through playOrder, which gives either list order or a cached random order. PlaylistBuilder makes
 * a playlist from resource string arrays and fetches the RSS feed of each podcast entry on the
 * calling thread; another thread can cancel it. PlaylistStore writes a playlist with toJson and
 * reads it back with readText and fromJson. Both nested classes report progress through
 * StoreState, moving from STARTED to RUNNING to DONE unless cancelled or failed.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index) and the modes that move it. The id
 * is the playlist's path, and its part before the last '/' is the asset folder of its tracks.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private static final String TAG = "Playlist";

    public final String id;
    public String title;
    public final String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public String owner;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Kept here for the adapter, which picks the current row's menu items by it. Nothing in this
     * class changes it, and toJson does not store it.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Held as given, not copied. This class never adds or removes tracks, so indexes stay valid as
     * long as the caller leaves the list alone.
     */
    private final List<AudioItem> tracks;
    /**
     * setCurrentIndex accepts only valid indexes, and the move methods take theirs from playOrder,
     * so the value is always -1 or a valid index.
     */
    private int currentIndex = -1;
    /**
     * Cached shuffled order, used only in SHUFFLE mode. It is null until the first shuffle and is
     * kept across a switch to SEQUENTIAL and back.
     */
    private List<Integer> order;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        // Example: id "music/lists/a.xspf" gives folder "music/lists". An id without '/', or a
        // null id, gives "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        this.folder = slash >= 0 ? id.substring(0, slash) : "";
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * Returns null for an index outside the playlist.
     */
    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackKey(int index) {
        AudioItem item = getTrack(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the playlist leaves the current index as it is.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching a query for index -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentTrack() {
        return getTrack(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int index = 0; index < tracks.size(); ++index) {
            // The first match wins, compared by isSameTrack rather than by identity.
            if (tracks.get(index).isSameTrack(item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOfFile(String uri) {
        for (int index = 0; index < tracks.size(); ++index) {
            // Tracks without a uri are skipped, and a null uri argument matches nothing.
            if (tracks.get(index).uri != null && tracks.get(index).uri.equals(uri)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The track indexes in the order they play: the list's order, or while shuffled a random one.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch rebuilds the order, so an order made for another track count is
            // never used.
            if (order == null || order.size() != tracks.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is the identity mapping, rebuilt on every call: for 3 tracks it is [0,
        // 1, 2].
        List<Integer> sequence = new ArrayList<>();
        for (int index = 0; index < tracks.size(); ++index) {
            sequence.add(index);
        }
        return sequence;
    }

    /**
     * Steps back one track in play order, from the first or no track to the last one.
     */
    public void moveToPrevious() {
        if (!tracks.isEmpty()) {
            List<Integer> play = playOrder();
            // position is -1 when no track is current, which sends the cursor to the last entry.
            // With [0, 1, 2] and current 0, the cursor also goes to 2.
            int position = play.indexOf(currentIndex);
            currentIndex = play.get(position > 0 ? position - 1 : play.size() - 1);
        }
    }

    /**
     * Steps to the track that plays next and tells whether there is one. A track that ended is
     * played again with ONE_TRACK; past the last track only ALL_TRACKS or a manual step wraps to
     * the first, so an ended last track with OFF leaves the cursor and returns false.
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a track that ended by itself; a manual step still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> play = playOrder();
        // With no current track, position is -1, so the next step goes to play.get(0).
        int position = play.indexOf(currentIndex);
        // Example: 3 tracks in sequence with current 2 gives position 2; 3 < 3 fails, so only
        // MANUAL or ALL_TRACKS wraps to 0.
        if (position + 1 < play.size()) {
            currentIndex = play.get(position + 1);
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = play.get(0);
            return true;
        }
        return false;
    }

    /**
     * Makes a new random play order that starts with the current track, which stays current.
     * The rows keep their places.
     */
    public void shuffle() {
        // Every index except the current one goes into the shuffle. With no current track, all of
        // them do.
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < tracks.size(); ++index) {
            if (index != currentIndex) {
                indexes.add(index);
            }
        }
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            // Put first so that position 0 of the order is the current track and moveToNext visits
            // every other track before wrapping. Example: 4 tracks with current 2 give [2, x, y,
            // z], where x, y, z are 0, 1, 3 in random order.
            indexes.add(0, currentIndex);
        }
        order = indexes;
    }

    public boolean isSamePlaylist(Playlist playlist) {
        // Two playlists without an id never match, not even each other.
        return playlist != null && id != null && id.equals(playlist.id);
    }

    /**
     * The same playlist with the same tracks in the same order and the same current track.
     */
    public boolean isIdentical(Playlist playlist) {
        // Identity is checked first. Otherwise id, tracks, play order and cursor must all agree.
        return playlist == this
                || (isSamePlaylist(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex);
    }

    /**
     * The same tracks, to be played in the same order.
     */
    public boolean hasSameOrder(Playlist playlist) {
        // Comparing play orders calls playOrder on both sides, which in SHUFFLE mode may build a
        // new random order. Two playlists shuffled separately usually differ here even when they
        // hold the same tracks.
        if (playlist == null || playlist.tracks.size() != tracks.size() || !playOrder().equals(playlist.playOrder())) {
            return false;
        }
        for (int index = 0; index < tracks.size(); ++index) {
            // Tracks are compared position by position in list order, not in play order.
            if (!tracks.get(index).isSameTrack(playlist.tracks.get(index))) {
                return false;
            }
        }
        return true;
    }

    public static void debugLog() {
        Log.d(TAG, "Comparing the loaded playlist with the service's");
    }

    /**
     * True when the track arrays hold a podcast entry, which only a playlist manager can expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Types and files are paired by index up to the shorter array. A podcast entry with an
        // empty file does not count.
        for (int index = 0; index < types.length && index < files.length; ++index) {
            if (AudioItem.TrackType.fromName(types[index]) == AudioItem.TrackType.PODCAST && files[index].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    static String readText(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
        }
        // Decoding once, after all bytes are in, keeps a multi-byte character that was split
        // across two reads intact.
        return bytes.toString(StandardCharsets.UTF_8.name());
    }

    JSONObject toJson() throws JSONException {
        // Player state, update mode, folder and the shuffled order are not written. On load,
        // folder is rebuilt from the id, and a shuffled order is made anew on first use.
        JSONArray items = new JSONArray();
        for (AudioItem item : tracks) {
            // The JSONObject put drops the mapping when the value is null, so missing fields come
            // back as null through optString in fromJson.
            items.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("type", item.trackType.name()).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year));
        }
        return new JSONObject().put("id", id).put("title", title).put("creator", creator).put("info", info)
                .put("annotation", annotation).put("image", image).put("owner", owner)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("tracks", items);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        List<AudioItem> items = new ArrayList<>();
        // A missing tracks, uri, type or id throws JSONException. An unknown type or mode name
        // makes valueOf throw IllegalArgumentException, which PlaylistStore.load turns into an
        // IOException.
        JSONArray array = json.getJSONArray("tracks");
        for (int index = 0; index < array.length(); ++index) {
            JSONObject item = array.getJSONObject(index);
            // The arguments follow the order title, description, uri, type, artist, album, year,
            // matching the keys toJson writes.
            items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                    item.getString("uri"), AudioItem.TrackType.valueOf(item.getString("type")),
                    item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
        }
        Playlist playlist = new Playlist(json.getString("id"), json.optString("title", null), items);
        playlist.creator = json.optString("creator", null);
        playlist.info = json.optString("info", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.image = json.optString("image", null);
        playlist.owner = json.optString("owner", null);
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // Set after the tracks are in place, so a stored index beyond them is ignored and the
        // cursor stays -1.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        return playlist;
    }

    /**
     * Builds a playlist from the track arrays. A podcast entry is expanded into one "url" track per
     * item enclosure of its RSS feed; an entry that cannot be expanded or has no known type is left
     * out. cancel() may be called from another thread while the tracks are added.
     */
    public static class PlaylistBuilder {

        /**
         * Becomes the playlist's id, and with it the folder, when build runs. It may be set after
         * construction.
         */
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public String owner;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * volatile so that a cancel from another thread is seen by the loops in addTracks and
         * addFeed. Changes go through synchronized methods, so a cancel is never overwritten.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.STARTED;

        /**
         * The context is not used. id and title start null, so build gives a folder of "" unless
         * path is set first.
         */
        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistBuilder loadResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int trackTypesResId) {
            // The arrays are matched by index, and the files array sets how many entries are read.
            return addTracks(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistStore.StoreState.RUNNING);
            // Cancellation is checked before each entry, and tracks gathered so far stay in the
            // builder. A shorter titles, descriptions or types array gives null for the entries it
            // lacks.
            for (int index = 0; index < files.length && !isCancelled(); ++index) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(index < types.length ? types[index] : null);
                if (type == AudioItem.TrackType.PODCAST) {
                    // Fetches the feed over the network on this thread, so addTracks must run off
                    // Android's main thread.
                    addFeed(files[index]);
                } else if (type != null) {
                    tracks.add(new AudioItem(index < titles.length ? titles[index] : null,
                            index < descriptions.length ? descriptions[index] : null, files[index], type));
                }
            }
            return this;
        }

        private void addFeed(String feedUrl) {
            // Episodes collect here and join the tracks only after the loop, so a feed that throws
            // midway adds none. A cancel stops the loop and keeps the episodes read so far.
            List<AudioItem> episodes = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the document.
                    parser.setInput(in, null);
                    String channelTitle = null;
                    String itemTitle = null;
                    String itemDescription = null;
                    String enclosure = null;
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                            event = parser.next()) {
                        // getName gives null for text events; the comparisons are written
                        // constant-first so a null never throws.
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            inItem = true;
                            // Reset for each item so that fields of the previous item do not carry
                            // over.
                            itemTitle = itemDescription = enclosure = null;
                        } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && inItem) {
                            // A missing url attribute gives null, and a later enclosure in the
                            // same item replaces an earlier one.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.START_TAG && "title".equals(name)) {
                            if (inItem) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the loop's next() continues after it.
                                itemTitle = parser.nextText();
                            } else if (channelTitle == null) {
                                // Only the first title outside any item is kept as the channel
                                // title.
                                channelTitle = parser.nextText();
                            }
                        } else if (event == XmlPullParser.START_TAG && "description".equals(name) && inItem) {
                            itemDescription = parser.nextText();
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // Items without an enclosure url are skipped.
                            if (enclosure != null && enclosure.length() > 0) {
                                // The channel title goes into the album field; artist and year
                                // stay null.
                                episodes.add(new AudioItem(itemTitle, itemDescription, enclosure,
                                        AudioItem.TrackType.URL, null, channelTitle, null));
                            }
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The whole feed is dropped, and the builder goes on with the next entry.
                Log.w(TAG, "Podcast " + feedUrl + " left out: " + e);
                return;
            }
            tracks.addAll(episodes);
        }

        public Playlist build() {
            // Copies the tracks, so later addTracks calls do not change a built playlist. build
            // also works after a cancel and returns what was gathered.
            Playlist playlist = new Playlist(path, title, new ArrayList<>(tracks));
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffle;
            playlist.repeatMode = repeat;
            playlist.owner = owner;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            // DONE is never set over CANCELLED.
            setState(PlaylistStore.StoreState.DONE);
            return playlist;
        }

        public synchronized void cancel() {
            state = PlaylistStore.StoreState.CANCELLED;
        }

        private synchronized void setState(PlaylistStore.StoreState newState) {
            // Synchronized with cancel so that this check and set cannot slip past a concurrent
            // cancel.
            if (state != PlaylistStore.StoreState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }

        public boolean isStarted() {
            return state == PlaylistStore.StoreState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }
    }

    /**
     * Stores a playlist and the time it was saved as JSON in the app's files. load throws
     * FileNotFoundException for a missing file and IOException for one it cannot read; a file
     * without a playlist leaves the store FAILED.
     */
    public static class PlaylistStore {

        public enum StoreState {
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Written from the main thread to cancel a load.
         */
        public volatile StoreState state = StoreState.STARTED;
        /**
         * Milliseconds from System.currentTimeMillis at save time, read back by load. It is set
         * before the playlist check, so a FAILED load still has it.
         */
        public long timestamp;
        /**
         * null until load finds a playlist, unless one is given to the constructor.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            // Set unconditionally, so only a cancel that arrives after this line is seen. If load
            // throws, the state stays RUNNING.
            state = StoreState.RUNNING;
            String text = readText(context.openFileInput(fileName));
            // A cancel during the read drops the text and leaves playlist and timestamp as they
            // were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A missing or non-numeric timestamp throws JSONException.
                timestamp = json.getLong("timestamp");
                JSONObject stored = json.optJSONObject("playlist");
                if (stored == null) {
                    state = StoreState.FAILED;
                    return;
                }
                playlist = fromJson(stored);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
            finish();
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            // save needs a playlist: the no-argument constructor leaves it null, and toJson would
            // then fail.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                // The text is built in full before the file is opened, so a JSON error leaves the
                // old file untouched.
                text = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson()).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            finish();
        }

        private void finish() {
            // Only RUNNING becomes DONE, so a CANCELLED or FAILED state set meanwhile stays.
            if (state == StoreState.RUNNING) {
                state = StoreState.DONE;
            }
        }

        public Playlist getPlaylist(Context context) {
            // The context is not used. Returns null when nothing was loaded.
            return playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }

        public boolean isStarted() {
            return state == StoreState.STARTED;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }
    }
}
