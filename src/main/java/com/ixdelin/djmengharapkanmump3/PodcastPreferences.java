/*
 * Reports podcast settings. The play mode is fixed and reads no stored preference.
 */
package com.ixdelin.djmengharapkanmump3;

import android.content.Context;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Episodes are streamed from their enclosure, or from the cache once downloaded; the app
     * offers no other mode.
     */
    public static PodcastPlayMode getPlayMode(Context context) {
        // The context is not read.
        return PodcastPlayMode.STREAM;
    }
}
