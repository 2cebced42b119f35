/*
 * Loads the artist, album and year tags of a track packed in the app's assets and hands them to a
 * TrackInfoListener. The descriptor goes in through execute, and the tags come out in
 * onPostExecute.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try (AssetFileDescriptor afd = descriptors[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // The offset and length limit reading to this asset's own bytes within the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfoLoaded(trackInfo);
    }
}
