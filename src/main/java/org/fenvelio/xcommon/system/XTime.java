/*
 * Provides a process-wide clock with a mockable millisecond offset, unit constants for seconds,
 * milliseconds, microseconds and nanoseconds, and conversions between timestamps and formatted
 * strings. Every reading of the current time goes through ms(), which adds the static msOffset
 * that set, add and close change, so a test can shift the clock and reset it with
 * try-with-resources. Formatting and parsing build a new SimpleDateFormat in the default time
 * zone, and the day-rounding helpers rely on that round trip.
 */
package org.fenvelio.xcommon.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;

/***********************************************
 * Time.
 ***********************************************/
public final class XTime extends XObject implements AutoCloseable {

    /**
     * Static, so every instance and thread shares one offset; instance methods write it and the
     * static readers see the change.
     */
    static long msOffset = 0;

    /************************************
     * Mock.
     ************************************/
    public void set(@NonNull Number msOffset) {
        // Replaces the offset outright, while add accumulates: add(5000) twice leaves the clock 10
        // seconds ahead.
        XTime.msOffset = msOffset.longValue();
    }
    
    public void add(@NonNull Number msOffset) {
        XTime.msOffset += msOffset.longValue();
    }

    @Override
    public void close() {
        set(0);
    }

    /************************************
     * Format.
     ************************************/
    public static final String FM_SLASH_YM = "yyyy/MM";
    public static final String FM_SLASH_YMD = "yyyy/MM/dd";
    public static final String FM_SLASH_YMDH = "yyyy/MM/dd/HH";

    public static final String FM_SLASH_YMDHM = "yyyy/MM/dd/HH/mm";
    public static final String FM_SLASH_YMDHMS = "yyyy/MM/dd/HH/mm/ss";
    public static final String FM_SLASH_YMDHMSM = "yyyy/MM/dd/HH/mm/ss/SSS";

    public static final String FM_HYPHEN_YMD = "yyyy-MM-dd";
    public static final String FM_HYPHEN_YMDH = "yyyy-MM-dd-HH";
    public static final String FM_HYPHEN_YMDHM = "yyyy-MM-dd-HH-mm";
    public static final String FM_HYPHEN_YMDHMS = "yyyy-MM-dd-HH-mm-ss";
    public static final String FM_HYPHEN_YMDHMSM = "yyyy-MM-dd-HH-mm-ss-SSS";

    public static final String FM_YMD = "yyyyMMdd";
    public static final String FM_YMDH = "yyyyMMddHH";

    public static final String FM_DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String FM_ISO = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /************************************
     * Time.
     ************************************/
    /**
     * Sec time.
     */
    public static final Long SEC_MIN = 60L;
    public static final Long SEC_HR = SEC_MIN * 60L;
    public static final Long SEC_DAY = SEC_HR * 24L;
    public static final Long SEC_WEEK = SEC_DAY * 7L;
    /**
     * Month and year are fixed 30- and 365-day spans, not calendar lengths.
     */
    public static final Long SEC_MONTH = SEC_DAY * 30L;
    public static final Long SEC_YEAR = SEC_DAY * 365L;

    /**
     * Ms time.
     */
    public static final Long MS_SEC = 1000L;
    public static final Long MS_MIN = MS_SEC * 60L;
    public static final Long MS_HR = MS_MIN * 60L;
    public static final Long MS_DAY = MS_HR * 24L;
    public static final Long MS_WEEK = MS_DAY * 7L;
    public static final Long MS_MONTH = MS_DAY * 30L;
    public static final Long MS_YEAR = MS_DAY * 365L;

    /**
     * Us time.
     */
    public static final Long US_SEC = 1000_000L;
    public static final Long US_MIN = US_SEC * 60L;
    public static final Long US_HR = US_MIN * 60L;
    public static final Long US_DAY = US_HR * 24L;
    public static final Long US_WEEK = US_DAY * 7L;
    public static final Long US_MONTH = US_DAY * 30L;
    public static final Long US_YEAR = US_DAY * 365L;

    /**
     * Ns time.
     */
    public static final Long NS_US = 1000L;
    public static final Long NS_MS = 1000L * NS_US;
    public static final Long NS_SEC = 1000L * NS_MS;
    public static final Long NS_MIN = NS_SEC * 60L;
    public static final Long NS_HR = NS_MIN * 60L;
    public static final Long NS_DAY = NS_HR * 24L;
    public static final Long NS_WEEK = NS_DAY * 7L;
    public static final Long NS_MONTH = NS_DAY * 30L;
    public static final Long NS_YEAR = NS_DAY * 365L;

    /************************************
     * Start.
     ************************************/
    public static final Long TIME_START = ms();

    public static final String TIME_START_SLASH_YMD = toStrMs(TIME_START, FM_SLASH_YMD);
    public static final String TIME_START_SLASH_YMDH = toStrMs(TIME_START, FM_SLASH_YMDH);

    public static final String TIME_START_HYPHEN_YMD = toStrMs(TIME_START, FM_HYPHEN_YMD);
    public static final String TIME_START_HYPHEN_YMDHMS = toStrMs(TIME_START, FM_HYPHEN_YMDHMS);

    public static final String TIME_START_ISO = toStrMs(TIME_START, FM_ISO);

    /************************************
     * Function.
     ************************************/
    public static long convert(@NonNull Number timestamp, @NonNull Number timeUnit) {
        // Integer division truncates toward zero, e.g. convert(125_000, MS_SEC) gives 125; a zero
        // unit throws ArithmeticException.
        return timestamp.longValue() / timeUnit.longValue();
    }

    public static long roundDayMs(@NonNull Number timestampMs) {
        // Formatting to yyyyMMdd drops the time of day and parsing it back gives local midnight;
        // in UTC, 1_000_000_000_000 becomes 999_993_600_000.
        var timeRoundStr = toStrMs(timestampMs, FM_YMD);
        return fromStrMs(timeRoundStr, FM_YMD);
    }

    public static long roundDaySec(@NonNull Number timestampSec) {
        return roundDayMs(timestampSec.longValue() * MS_SEC) / MS_SEC;
    }

    public static long roundDayMs() {
        return roundDayMs(ms());
    }

    public static long roundDaySec() {
        return roundDayMs(ms()) / MS_SEC;
    }

    public static long round(@NonNull Number timestamp, @NonNull Number timestampRef) {
        // Floors to a multiple of the reference: round(125, 60) gives 2 * 60 = 120.
        return convert(timestamp, timestampRef) * timestampRef.longValue();
    }

    public static long normWeekSec(@NonNull Number timestampSec) {
        return normWeekSec(timestampSec, 0L);
    }

    public static long normWeekSec(@NonNull Number timestampSec, @NonNull Number timestampRelativeSec) {
        return normWeekMs(timestampSec.longValue() * MS_SEC, timestampRelativeSec.longValue() * MS_SEC) / MS_SEC;
    }

    public static long normWeekMs(@NonNull Number timestampMs) {
        return normWeekMs(timestampMs, 0);
    }

    public static long normWeekMs(@NonNull Number timestampMs, @NonNull Number timestampRelativeMs) {
        // Both values become offsets within a week counted from the epoch; Java's % keeps the
        // sign, so a negative timestamp yields a negative offset.
        var timeNorm = timestampMs.longValue() % MS_WEEK;
        var timeRefNorm = timestampRelativeMs.longValue() % MS_WEEK;
        // Moving the earlier offset forward one week keeps the result at or after the reference's
        // offset: timestamp 100 with reference 200 gives 604_800_100.
        if (timeNorm < timeRefNorm)
            timeNorm += MS_WEEK;
        return timeNorm;
    }

    public static long ms() {
        // Every current-time helper here, including TIME_START, goes through this sum, so the mock
        // offset applies to all of them.
        return System.currentTimeMillis() + msOffset;
    }

    public static long sec() {
        return ms() / MS_SEC;
    }

    public static String date() {
        return toStrMs(ms(), FM_HYPHEN_YMD);
    }

    public static String time() {
        return toStrMs(ms(), FM_ISO);
    }

    public static long fromStrMs(@NonNull String timeStr, @NonNull String format) {
        try {
            // A new formatter per call means no instance is shared between threads; parsing uses
            // the default time zone and lenient rules, and ParseException is rethrown through
            // XError.
            var dateFormatter = new SimpleDateFormat(format);
            var date = dateFormatter.parse(timeStr);
            return date.getTime();
        } catch (ParseException e) {
            throw XError.init(e);
        }
    }

    public static long fromStrSec(@NonNull String timeStr, @NonNull String format) {
        return fromStrMs(timeStr, format) / MS_SEC;
    }

    public static String toStrMs(@NonNull Number timestampMs, @NonNull String format) {
        var formatter = new SimpleDateFormat(format);
        var date = new Date(timestampMs.longValue());
        return formatter.format(date);
    }

    public static String toStrSec(@NonNull Number timestampSec, @NonNull String format) {
        // Seconds are scaled to milliseconds first, so millisecond fields in the format always
        // print as zero.
        return toStrMs(timestampSec.longValue() * MS_SEC, format);
    }
}
