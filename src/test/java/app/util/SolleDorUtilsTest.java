/*
 * Checks the formatting of durations and distances and the comparison of version strings in
 * SolleDorUtils, including the unit setting read from AppPrefs.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SolleDorUtilsTest {
    @Test
    public void formatsDurationsAndDistancesInTheChosenUnitAndComparesVersionsByNumber() {
        // 65,000 ms is 1 min 5 s. The true flag only adds a leading minus sign.
        assertEquals("1:05", SolleDorUtils.formatDurationMs(65_000, false));
        assertEquals("-1:05", SolleDorUtils.formatDurationMs(65_000, true));
        // 3,723,000 ms is 1 h 2 min 3 s; past an hour the hours get a field of their own.
        assertEquals("1:02:03", SolleDorUtils.formatDurationMs(3_723_000, false));
        // A negative duration is shown as zero.
        assertEquals("0:00", SolleDorUtils.formatDurationMs(-5, false));

        AppPrefs.setUnit("km");
        assertEquals("850 m", SolleDorUtils.formatDistance(850));
        assertEquals("1.5 km", SolleDorUtils.formatDistance(1500));
        AppPrefs.setUnit("miles");
        // 100 m is about 109.4 yd, which is shown as a whole number.
        assertEquals("109 yd", SolleDorUtils.formatDistance(100));
        assertEquals("2.0 mi", SolleDorUtils.formatDistance(2 * 1609.34));

        assertTrue(SolleDorUtils.compareVersions("13.2", "13.1.9") > 0);
        // Parts are compared as numbers, not as text: 9 < 10, so "2.9" comes before "2.10".
        assertTrue(SolleDorUtils.compareVersions("2.9", "2.10") < 0);
        // A missing trailing part counts as 0.
        assertEquals(0, SolleDorUtils.compareVersions("1.0", "1.0.0"));
    }
}
