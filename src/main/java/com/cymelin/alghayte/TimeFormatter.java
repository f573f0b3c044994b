/*
 * Renders milliseconds as minutes and zero-padded seconds. Minutes never roll over into hours, so
 * 3725000 ms prints as 62:05.
 */
package com.cymelin.alghayte;

import java.util.Locale;

/**
 * Formats a time in milliseconds as the player shows it, "m:ss".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Integer division drops the leftover milliseconds, so 125999 prints 2:05 and is not
        // rounded up.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
