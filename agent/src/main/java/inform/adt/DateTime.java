/*
 * Converts between Java's millisecond clock and the agent's day-count double, and formats that
 * double for logs; toLogString undoes fromUnixTime up to rounding to the millisecond, and the text
 * then drops the milliseconds.
 */
package inform.adt;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Date-time values kept as a double: days since 1899-12-30 00:00 UTC, the fraction being the time
 * of day.
 */
public class DateTime {
    /**
     * Days between 1899-12-30 and 1970-01-01.
     */
    public static final double UNIX_EPOCH = 25569.0;
    public static final double MS_PER_DAY = 86400000.0;

    private static final DateTimeFormatter LOG_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    /**
     * Milliseconds since 1970-01-01 UTC to the double form.
     */
    public static double fromUnixTime(long millis) {
        // Example: 43200000 ms is half a day, so the result is 25569.5.
        return UNIX_EPOCH + millis / MS_PER_DAY;
    }

    /**
     * The current moment in the double form.
     */
    public static double currentDateTime() {
        return fromUnixTime(System.currentTimeMillis());
    }

    /**
     * The double form as "yyyy-MM-dd HH:mm:ss" (UTC).
     */
    public static String toLogString(double value) {
        // Rounds to whole milliseconds before building the Instant, so tiny fractions of a day do
        // not shift the printed second.
        return LOG_FORMAT.format(Instant.ofEpochMilli(Math.round((value - UNIX_EPOCH) * MS_PER_DAY)));
    }
}
