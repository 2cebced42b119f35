/*
 * Serves as the AsyncTask base that track info lookups extend. The shared static readTags reads
 * artist, album and year from a retriever whose source is already set, then frees the retriever.
 */
package com.ixdelin.djmengharapkanmump3;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups the screens run behind their progress dialog; a screen cancels
 * its lookup with cancel(true).
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the tags of the retriever's source and releases the retriever.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } finally {
            try {
                // Runs in finally, so the retriever is freed even when a read throws; its
                // IOException is swallowed so the tags already read are still returned.
                retriever.release();
            } catch (IOException e) {
                // nothing is left to release
            }
        }
    }
}
