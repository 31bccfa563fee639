/*
 * Turns milliseconds into the clock text shown in the time labels, dropping any fraction of a
 * second.
 */
package com.valvotia.btsfullalbum;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(long millis) {
        // Worked example: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as
        // "1:02:05". 65000 ms shows as "1:05".
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
