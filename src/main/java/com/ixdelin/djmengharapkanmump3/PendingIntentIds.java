/*
 * Hands out request codes from one process-wide counter.
 */
package com.ixdelin.djmengharapkanmump3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents. Each call gives a new one, so a pending intent is never
 * taken for an earlier one with other extras.
 */
public final class PendingIntentIds {

    private static final AtomicInteger lastId = new AtomicInteger();

    private PendingIntentIds() {
    }

    public static int nextId() {
        // Atomic, so concurrent callers get distinct codes. The first code is 1, and the count
        // starts again with each process.
        return lastId.incrementAndGet();
    }
}
