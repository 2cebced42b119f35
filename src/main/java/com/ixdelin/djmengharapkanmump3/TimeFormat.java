/*
 * Formats milliseconds with a single static method; negative input counts as zero and any part
 * below a full second is dropped.
 */
package com.ixdelin.djmengharapkanmump3;

import java.util.Locale;

/**
 * Formats a play position or duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // For example 3723500 ms is 3723 s: hours 1, minutes 62 % 60 = 2, seconds 3, giving
        // "1:02:03"; 65000 ms gives "1:05". Locale.US keeps the digits ASCII.
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
