/*
 * Callback through which a finished track info lookup hands back its result.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * Takes the tags of a track on the main thread, or null when none could be read.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
