/*
 * Static time helpers: format patterns, unit-conversion constants, a start-time snapshot, unit
 * truncation and rounding, position within a 7-day cycle, current clock reads, and string parse
 * and format built on SimpleDateFormat with the JVM default time zone and locale. The second and
 * nanosecond helpers convert to milliseconds and back, so the millisecond methods hold the logic.
 */
package org.fenvelio.xcommon.tool;

import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.NonNull;

//***********************/
//      XTime
//***********************/
public final class XTime
{
    //=================
    // Para
    //=================
    // time format
    public static final String FM_SLASH_YM     = "yyyy/MM";
    /**
     * In these patterns MM is month, mm is minute, HH is 24-hour hour and SSS is milliseconds.
     */
    public static final String FM_SLASH_YMD    = "yyyy/MM/dd";
    public static final String FM_SLASH_YMDH   = "yyyy/MM/dd/HH";
    public static final String FM_SLASH_YMDHM  = "yyyy/MM/dd/HH/mm";
    public static final String FM_SLASH_YMDHMS = "yyyy/MM/dd/HH/mm/ss";
    public static final String FM_SLASH_YMDHMSM= "yyyy/MM/dd/HH/mm/ss/SSS";

    public static final String FM_HYPHEN_YMD    = "yyyy-MM-dd";
    public static final String FM_HYPHEN_YMDH   = "yyyy-MM-dd-HH";
    public static final String FM_HYPHEN_YMDHM  = "yyyy-MM-dd-HH-mm";
    public static final String FM_HYPHEN_YMDHMS = "yyyy-MM-dd-HH-mm-ss";
    public static final String FM_HYPHEN_YMDHMSM= "yyyy-MM-dd-HH-mm-ss-SSS";

    public static final String FM_YMD = "yyyyMMdd";
    public static final String FM_YMDH = "yyyyMMddHH";

    public static final String FM_DATE_TIME = "yyyy-MM-dd HH:mm:ss.SSS";
    // diff
    // second
    public static final long SEC_MIN             = 60;                      // 1m
    public static final long SEC_HR              = 60*SEC_MIN;              // 60m
    public static final long SEC_DAY             = 24*SEC_HR;               // 24h
    public static final long SEC_WEEK            = 7*SEC_DAY;               // 7d
    /**
     * Month and year are fixed spans of 30 and 365 days, not calendar lengths.
     */
    public static final long SEC_MONTH           = 30*SEC_DAY;              // 30d
    public static final long SEC_YEAR            = 365*SEC_DAY;             // 365d
    // millisecond
    public static final long MS_SEC              = 1000;                    // 1s
    public static final long MS_MIN              = 60*MS_SEC;               // 1m
    public static final long MS_HR               = 60*MS_MIN;               // 60m
    public static final long MS_DAY              = 24*MS_HR;                // 24h
    public static final long MS_WEEK             = 7*MS_DAY;                // 7d
    public static final long MS_MONTH            = 30*MS_DAY;               // 30d
    public static final long MS_YEAR             = 365*MS_DAY;              // 365d
    // microsecond
    public static final long US_SEC              = 1000*MS_SEC;             // 1s
    public static final long US_MIN              = 60*US_SEC;               // 1m
    public static final long US_HR               = 60*US_MIN;
    public static final long US_DAY              = 24*US_HR;
    public static final long US_WEEK             = 7*US_DAY;
    public static final long US_MONTH            = 30*US_DAY;
    public static final long US_YEAR             = 365*US_DAY;
    // nanosecond
    public static final long NS_US               = 1000;                    // 1us
    public static final long NS_MS               = 1000*NS_US;              // 1ms
    public static final long NS_SEC              = 1000*NS_MS;              // 1s
    public static final long NS_MIN              = 60*NS_SEC;               // 1m
    public static final long NS_HR               = 60*NS_MIN;               // 60m
    public static final long NS_DAY              = 24*NS_HR;                // 24h
    public static final long NS_WEEK             = 7*NS_DAY;                // 7d
    public static final long NS_MONTH            = 30*NS_DAY;               // 30d
    /**
     * The largest product, NS_YEAR, is about 3.15e16 and fits in a long, so none of these
     * constants overflow.
     */
    public static final long NS_YEAR             = 365*NS_DAY;              // 365d
    // start
    public static final Long TIME_START = getCurMs();
    public static final String TIME_START_SLASH_YMD     = toStrMs(TIME_START, FM_SLASH_YMD);
    public static final String TIME_START_SLASH_YMDH    = toStrMs(TIME_START, FM_SLASH_YMDH);
    public static final String TIME_START_HYPHEN_YMDHMS = toStrMs(TIME_START, FM_HYPHEN_YMDHMS);

    //=================
    // Func
    //=================
    // 归一化 // ms
    public static long truncate(@NonNull Number timestamp, @NonNull Number timestampRef)
    {
        // Integer division truncates toward zero, e.g. truncate(125000, MS_MIN) = 2; a zero
        // reference throws ArithmeticException.
        return timestamp.longValue()/timestampRef.longValue();
    }

    // 归一化 // ms
    public static long round(@NonNull Number timestamp, @NonNull Number timestampRef)
    {
        // Drops the remainder below the unit, e.g. round(125000, 60000) = 120000; negative
        // timestamps move toward zero, not down.
        return truncate(timestamp, timestampRef)*timestampRef.longValue();
    }


    // week norm
    // 归一化 // sec
    public static long normWeekSec(@NonNull Number timestampSec)
    {
        // With reference 0 the result lies in [0, SEC_WEEK) for non-negative timestamps.
        return normWeekSec(timestampSec, 0L);
    }

    // 归一化 // sec
    public static long normWeekSec(@NonNull Number timestampSec, @NonNull Number timestampRefSec)
    {
        // Scales to milliseconds and divides back, so the result is whole seconds of the weekly
        // offset.
        long timeNormMs = normWeekMs(timestampSec.longValue()*MS_SEC, timestampRefSec.longValue()*MS_SEC);
        return timeNormMs/MS_SEC;
    }

    // 归一化 // ms
    public static long normWeekMs(@NonNull Number timestampMs)
    {
        return normWeekMs(timestampMs, 0);
    }

    // 归一化 // ms
    public static long normWeekMs(@NonNull Number timestampMs, @NonNull Number timestampRefMs)
    {
        // # valid
        long timeNorm = timestampMs.longValue()%MS_WEEK;
        // The remainder is the offset within a 7-day cycle counted from the epoch, which began on
        // a Thursday UTC; Java's % keeps the dividend's sign, so negative inputs give negative
        // offsets.
        long timeRefNorm = timestampRefMs.longValue()%MS_WEEK;

        // # len eq WeekMs as init time norm
        if(timeNorm < timeRefNorm)
        {
            // Adding one week keeps the result at or after the reference offset, e.g. time offset
            // 1 day and reference 3 days give 8 days, so the result can reach just under two
            // weeks.
            timeNorm += MS_WEEK;
        }

        return timeNorm;
    }

    // get Ms
    public static long getCurMs()
    {
        // Wall-clock time, which can jump if the system clock is changed.
        return System.currentTimeMillis();
    }

    // get sec
    public static long getCurSec()
    {
        return getCurMs()/MS_SEC;
    }

    // str->ms
    public static Long fromStrMs(@NonNull String timeStr, @NonNull String format)
    {
        try
        {
            // A new formatter is built per call, as SimpleDateFormat is not thread-safe; it parses
            // leniently in the default time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
            Date date = dateFormatter.parse(timeStr);
            return date.getTime();
        }
        // catch error
        catch (Throwable ex)
        {
            // Parse errors and invalid patterns both surface as an unchecked RuntimeException
            // wrapping the cause.
            throw new RuntimeException(ex);
        }
    }

    // str->sec
    public static Long fromStrSec(@NonNull String timeStr, @NonNull String format)
    {
        // Integer division drops any milliseconds the pattern parsed.
        return fromStrMs(timeStr, format)/MS_SEC;
    }

    // ms->str
    public static String toStrMs(@NonNull Number timestampMs, @NonNull String format)
    {
        // format timestamp->time str
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // Formats in the JVM default time zone, the same zone fromStrMs parses in.
        Date date = new Date(timestampMs.longValue());
        String timeStr = formatter.format(date);

        return timeStr;
    }

    // sec->str
    public static String toStrSec(@NonNull Number timestampSec, @NonNull String format)
    {
        // format timestamp->time str
        return toStrMs(timestampSec.longValue()*MS_SEC, format);
    }
}
