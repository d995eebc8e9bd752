/*
 * Turns a millisecond count into a clock-style string.
 */
package com.IxneNo;

/**
 * Formats playback times for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 gives "0:00".
     */
    public static String format(int ms) {
        // Integer division truncates, so 59,999 ms gives 59 s and "0:59".
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (hours > 0) {
            sb.append(hours).append(':');
            // Minutes are zero-padded only when an hour part precedes them. For example, 3,723,000
            // ms gives "1:02:03".
            if (minutes < 10) {
                sb.append('0');
            }
        }
        sb.append(minutes).append(':');
        if (seconds < 10) {
            sb.append('0');
        }
        sb.append(seconds);
        return sb.toString();
    }
}
