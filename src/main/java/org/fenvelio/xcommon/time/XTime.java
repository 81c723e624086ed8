/*
 * Keeps a process-wide clock that can be shifted by a stored millisecond offset, plus fixed unit
 * constants and helpers that convert, round and format timestamps. ms() adds the shared static
 * offset to the system clock, and sec(), date() and time() all derive from it, so set or add on
 * any instance moves every caller's clock. close() clears it, so a try-with-resources block
 * confines a shift to its body.
 */
package org.fenvelio.xcommon.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.NonNull;

import org.fenvelio.xcommon.base.XObject;
import org.fenvelio.xcommon.error.XError;

public final class XTime extends XObject implements AutoCloseable {
	/**
	 * Shared by every instance and the static readers; it starts at 0, so TIME_START, initialized
	 * after it, reads the unshifted clock.
	 */
	static long msOffset = 0;

	/**
	 * Overwrites the offset; longValue() truncates fractions, so 1.9 becomes 1 ms.
	 */
	public void set(@NonNull Number msOffset) {
		XTime.msOffset = msOffset.longValue();
	}

	/**
	 * Accumulates: add(500) twice leaves the offset 1000 ms past its earlier value.
	 */
	public void add(@NonNull Number msOffset) {
		XTime.msOffset += msOffset.longValue();
	}

	/**
	 * Resets to zero, not to the value before this instance was used, so nested shifts are cleared
	 * together.
	 */
	public void close() {
		set(0);
	}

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

	public static final Long SEC_MIN = 60L;
	public static final Long SEC_HR = 60L * SEC_MIN;
	public static final Long SEC_DAY = 24L * SEC_HR;
	public static final Long SEC_WEEK = 7L * SEC_DAY;
	/**
	 * Month and year are fixed 30- and 365-day spans, not calendar lengths, here and in the ms, us
	 * and ns variants.
	 */
	public static final Long SEC_MONTH = 30L * SEC_DAY;
	public static final Long SEC_YEAR = 365L * SEC_DAY;

	public static final Long MS_SEC = 1000L;
	public static final Long MS_MIN = 60 * MS_SEC;
	public static final Long MS_HR = 60 * MS_MIN;
	public static final Long MS_DAY = 24L * MS_HR;
	public static final Long MS_WEEK = 7L * MS_DAY;
	public static final Long MS_MONTH = 30L * MS_DAY;
	public static final Long MS_YEAR = 365L * MS_DAY;

	public static final Long US_SEC = 1000000L;
	public static final Long US_MIN = 60 * US_SEC;
	public static final Long US_HR = 60 * US_MIN;
	public static final Long US_DAY = 24L * US_HR;
	public static final Long US_WEEK = 7L * US_DAY;
	public static final Long US_MONTH = 30L * US_DAY;
	public static final Long US_YEAR = 365L * US_DAY;

	public static final Long NS_US = 1000L;
	public static final Long NS_MS = 1000L * NS_US;
	public static final Long NS_SEC = 1000L * NS_MS;
	public static final Long NS_MIN = 60L * NS_SEC;
	public static final Long NS_HR = 60L * NS_MIN;
	public static final Long NS_DAY = 24L * NS_HR;
	public static final Long NS_WEEK = 7L * NS_DAY;
	public static final Long NS_MONTH = 30L * NS_DAY;
	public static final Long NS_YEAR = 365L * NS_DAY;

	/**
	 * Captured once at class initialization; the strings below format that instant in the default
	 * time zone.
	 */
	public static final Long TIME_START = ms();

	public static final String TIME_START_SLASH_YMD = toStrMs(TIME_START, FM_SLASH_YMD);
	public static final String TIME_START_SLASH_YMDH = toStrMs(TIME_START, FM_SLASH_YMDH);
	public static final String TIME_START_HYPHEN_YMD = toStrMs(TIME_START, FM_HYPHEN_YMD);
	public static final String TIME_START_HYPHEN_YMDHMS = toStrMs(TIME_START, FM_HYPHEN_YMDHMS);
	public static final String TIME_START_ISO = toStrMs(TIME_START, FM_ISO);

	/**
	 * Truncating division: convert(125000, MS_SEC) is 125, -1500 ms gives -1, and a zero unit
	 * throws ArithmeticException.
	 */
	public static long convert(@NonNull Number timestamp, @NonNull Number timeUnit) {
		return timestamp.longValue() / timeUnit.longValue();
	}

	/**
	 * Formatting to yyyyMMdd drops the time of day and parsing it back gives local midnight, so
	 * 15:30 maps to 00:00 of that day.
	 */
	public static long roundDay(@NonNull Number timestampMs) {
		final String timeRoundStr = toStrMs(timestampMs, FM_YMD);
		return fromStrMs(timeRoundStr, FM_YMD);
	}

	/**
	 * Rounds toward zero to a multiple: round(125, 60) is 120, round(-125, 60) is -120.
	 */
	public static long round(@NonNull Number timestamp, @NonNull Number timestampRef) {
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

	/**
	 * Result lies in [ref % week, ref % week + week): timestamp one day into the week with
	 * reference three days gives eight days; a timestamp of minus one day gives six days.
	 */
	public static long normWeekMs(@NonNull Number timestampMs, @NonNull Number timestampRelativeMs) {
		long timeNorm = timestampMs.longValue() % MS_WEEK;
		final long timeRefNorm = timestampRelativeMs.longValue() % MS_WEEK;
		if (timeNorm < timeRefNorm) {
			timeNorm += MS_WEEK;
		}
		return timeNorm;
	}

	public static long ms() {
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

	/**
	 * A fresh formatter per call shares no SimpleDateFormat between threads; unmatched text throws
	 * the XError.init result.
	 */
	public static long fromStrMs(@NonNull String timeStr, @NonNull String format) {
		try {
			final SimpleDateFormat dateFormatter = new SimpleDateFormat(format);
			final Date date = dateFormatter.parse(timeStr);
			return date.getTime();
		} catch (final ParseException e) {
			throw XError.init(e);
		}
	}

	public static long fromStrSec(@NonNull String timeStr, @NonNull String format) {
		return fromStrMs(timeStr, format) / MS_SEC;
	}

	public static String toStrMs(@NonNull Number timestampMs, @NonNull String format) {
		final SimpleDateFormat formatter = new SimpleDateFormat(format);

		final Date date = new Date(timestampMs.longValue());
		return formatter.format(date);
	}

	/**
	 * Multiplies by 1000 before formatting, so sub-second fractions in the Number are lost.
	 */
	public static String toStrSec(@NonNull Number timestampSec, @NonNull String format) {
		return toStrMs(timestampSec.longValue() * MS_SEC, format);
	}
}
