/*
 * Immutable holder of the artist, album and year strings that TrackInfoLoader.readTags fills from
 * a MediaMetadataRetriever.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * Tags read from a track; each may be null.
 */
public class TrackInfo {

    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
