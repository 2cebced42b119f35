/*
 * Opens a remote uri with MediaMetadataRetriever in the background, then hands the result of
 * readTags, or null on failure, to the listener from onPostExecute.
 */
package com.ixdelin.djmengharapkanmump3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {

    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The map form of setDataSource is the one for network sources; the empty map adds no
            // request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Also called with null, so the listener must handle a failed read.
        listener.onTrackInfoLoaded(trackInfo);
    }
}
