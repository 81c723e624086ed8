/*
 * Checks XTime formatting and parsing across patterns, rounding to a day, the clock offset applied
 * while an XTime instance is open, numeric rounding and unit conversion, and week normalisation.
 * It also checks that the microsecond constants of the tool package's XTime match.
 */
package org.fenvelio.xcommon.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class XTimeTest {

    @Test
    void formatsParsesAndOffsetsTheClock() {
        long ms = XTime.fromStrMs("2024-03-05 10:20:30.400", XTime.FM_DATE_TIME);
        assertEquals("2024-03-05-10-20-30", XTime.toStrMs(ms, XTime.FM_HYPHEN_YMDHMS));
        // fromStrSec drops the milliseconds: the result equals ms / 1000.
        assertEquals(ms / 1000, XTime.fromStrSec("2024-03-05 10:20:30.400", XTime.FM_DATE_TIME));
        assertEquals("2024/03/05", XTime.toStrSec(ms / 1000, XTime.FM_SLASH_YMD));
        // roundDayMs gives the midnight of the same date.
        assertEquals(XTime.fromStrMs("20240305", XTime.FM_YMD), XTime.roundDayMs(ms));

        long before = XTime.ms();
        // While the instance is open, set and add move the clock at least two days ahead. After
        // close, XTime.ms() is back within an hour of the earlier reading.
        try (XTime time = new XTime()) {
            time.set(XTime.MS_DAY);
            time.add(XTime.MS_DAY);
            assertTrue(XTime.ms() - before >= 2 * XTime.MS_DAY);
        }
        assertTrue(XTime.ms() - before < XTime.MS_HR);
    }

    @Test
    void roundsAndNormalisesWeeks() {
        // 125 rounded to a multiple of 60 gives 120.
        assertEquals(120, XTime.round(125, 60));
        // 90,000 ms is one whole minute.
        assertEquals(1, XTime.convert(90_000, XTime.MS_MIN));
        // A time is reduced modulo a week, so a week plus a day gives one day.
        assertEquals(XTime.MS_DAY, XTime.normWeekMs(XTime.MS_WEEK + XTime.MS_DAY));
        // Below the reference offset the time is lifted into the next week.
        assertEquals(XTime.MS_WEEK + XTime.MS_DAY / 2, XTime.normWeekMs(XTime.MS_DAY / 2, XTime.MS_DAY));
        assertEquals(XTime.SEC_DAY, XTime.normWeekSec(XTime.SEC_WEEK + XTime.SEC_DAY));
        assertThrows(XError.class, () -> XTime.fromStrMs("not a date", XTime.FM_YMD));
        // The other version's microsecond chain matches this one.
        assertEquals(XTime.US_HR, org.fenvelio.xcommon.tool.XTime.US_HR);
        assertEquals(XTime.US_YEAR, org.fenvelio.xcommon.tool.XTime.US_YEAR);
    }
}
