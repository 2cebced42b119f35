/*
 * Describes one playable track as an immutable value and carries it between components as a
 * Parcelable. Two items count as the same track only when their track types match and their uris
 * are equal and non-null, so the shared empty item matches nothing, not even itself. The parcel
 * stores the type by its enum constant name, while fromName maps the lowercase resource names, so
 * the two lookups cannot stand in for each other.
 */
package com.ixdelin.djmengharapkanmump3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path relative to the playlist folder, a remote file, a
 * live stream or, before expansion, a podcast feed; it is also the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types as the resource arrays name them.
     */
    public enum TrackType {
        ASSET("asset"),
        URL("url"),
        STREAM("stream"),
        PODCAST("podcast");

        /**
         * The resource name, such as "podcast", which differs from name(), which gives "PODCAST".
         */
        final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        /**
         * A live stream: it cannot be cached or set as a sound, and its info is a Shoutcast status.
         */
        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Returns null for a name that is no track type.
         */
        static TrackType fromName(String name) {
            // An exact, case-sensitive match: "url" gives URL, while "URL" or null gives null.
            for (TrackType type : values()) {
                if (type.typeName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Every field is null, so isSameTrack on this item always returns false.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public final String title;
    public final String description;
    public final String uri;
    public final TrackType trackType;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this(title, description, uri, trackType, null, null, null);
    }

    public AudioItem(String title, String description, String uri, TrackType trackType,
                     String artist, String album, String year) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * A shared item with no uri, so it is the same track as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote audio files can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return trackType == TrackType.URL;
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameTrack(AudioItem item) {
        // A null argument, a null uri here, or the same uri under a different track type all give
        // false.
        return item != null && uri != null && uri.equals(item.uri) && trackType == item.trackType;
    }

    public static boolean isSame(AudioItem first, AudioItem second) {
        // A null first item gives false instead of throwing.
        return first != null && first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // Writes the enum constant's name rather than typeName, so createFromParcel can restore it
        // with valueOf; a null type is written as null.
        out.writeString(trackType != null ? trackType.name() : null);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String uri = in.readString();
            String type = in.readString();
            // Java evaluates arguments left to right, so the last three reads return artist, album
            // and year in the order writeToParcel wrote them.
            return new AudioItem(title, description, uri, type != null ? TrackType.valueOf(type) : null,
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
