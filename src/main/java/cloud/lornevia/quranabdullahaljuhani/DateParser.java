/*
 * Tries the RFC 822 patterns on the trimmed text first and, only when none fits, rewrites an ISO
 * 8601 zone suffix and tries the ISO patterns; the first pattern that consumes the whole text
 * wins.
 */
package cloud.lornevia.quranabdullahaljuhani;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of podcast feeds: RFC 822 ("Tue, 15 Dec 2026 10:00:00 +0000", or GMT) and
 * ISO 8601 ("2026-12-15T10:00:00Z", "2026-12-15").
 */
public final class DateParser {
    private static final String[] RFC_822 = {
        "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z", "d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z"
    };
    private static final String[] ISO_8601 = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * Null when the text is none of the formats above.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        // For example "15 Dec 2026 10:00 +0000" fails both day-name patterns and the seconds
        // pattern, and matches the fourth.
        Date date = parse(text, RFC_822);
        if (date == null) {
            // "Z" and "+01:00" become "+0000" and "+0100", which the Z pattern reads.
            date = parse(text.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"), ISO_8601);
        }
        return date;
    }

    private static Date parse(String text, String[] patterns) {
        for (String pattern : patterns) {
            // A new format per attempt, since SimpleDateFormat keeps parse state and is not
            // thread-safe; Locale.US keeps day and month names English.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields such as a 13th month instead of
            // rolling them over.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must match, not just its start
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
