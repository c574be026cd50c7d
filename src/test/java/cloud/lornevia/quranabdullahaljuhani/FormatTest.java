/*
 * Checks the pure helpers in FormatUtils and DateParser.
 */
package cloud.lornevia.quranabdullahaljuhani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FormatTest {
    @Test
    public void timesPastAnHourShowHoursAndSizesFitAProgressBar() {
        // 59999 ms is 59.999 s, and it shows as 0:59, so part seconds are dropped, not rounded.
        assertEquals("0:59", FormatUtils.formatMillis(59999));
        assertEquals("1:02:05", FormatUtils.formatSeconds(3725));
        // 4 GiB gives 4194304, which is the byte count divided by 1024 and fits in an int.
        assertEquals(4194304, FormatUtils.toProgressUnits(4L * 1024 * 1024 * 1024));
    }

    @Test
    public void feedDatesAreReadAndAnythingElseIsNull() {
        assertEquals(1797328800000L, DateParser.parse("Tue, 15 Dec 2026 10:00:00 +0000").getTime());
        // 11:00 at +01:00 is 10:00 UTC, the same instant as the RFC 822 form above.
        assertEquals(1797328800000L, DateParser.parse("2026-12-15T11:00:00+01:00").getTime());
        assertNull(DateParser.parse("15/12/2026"));
    }
}
