/*
 * Lists the single podcast play mode, streaming, which PodcastPreferences returns.
 */
package com.ixdelin.djmengharapkanmump3;

/**
 * How podcast episodes are played.
 */
public enum PodcastPlayMode {
    STREAM
}
