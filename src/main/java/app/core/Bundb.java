package app.core;

import java.util.Locale;

/**
 * Formats the time between two millisecond timestamps as hours, minutes and seconds, with whole
 * days in front once it reaches a day: 90 seconds give "00:01:30", 26 hours "1d 02:00:00".
 */
public abstract class Bundb {
    public static String formatDuration(long from, long to) {
        long seconds = Math.max(0L, to - from) / 1000L;
        long days = seconds / 86400L;
        String time = String.format(Locale.US, "%02d:%02d:%02d", (seconds % 86400L) / 3600L, (seconds % 3600L) / 60L, seconds % 60L);
        return days > 0 ? days + "d " + time : time;
    }
}
