/*
 * Turns millisecond or second counts into clock strings, byte counts into localized short sizes
 * inside a caller's format string, and byte counts into kilobyte units for progress bars.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times and byte counts as shown on screen.
 */
public final class FormatUtils {
    private FormatUtils() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the remainder: 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatSeconds(int seconds) {
        // Negative input shows as "0:00"; 3725 s gives hours 1, minutes 2, seconds 5, so
        // "1:02:05", and 125 s gives "2:05".
        seconds = Math.max(seconds, 0);
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    /**
     * format takes the size as %1$s.
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * format takes the size as %1$s and the total as %2$s.
     */
    public static String formatBytesOfTotal(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
            Formatter.formatShortFileSize(context, totalBytes));
    }

    /**
     * A byte count in kilobytes, so that sizes past 2 GB still fit a ProgressBar's int.
     */
    public static int toProgressUnits(long bytes) {
        // Negative counts clamp to 0, and 5000000 bytes give 4882; the min caps results beyond the
        // int range.
        return (int) Math.min(Math.max(bytes, 0L) / 1024L, Integer.MAX_VALUE);
    }
}
