/*
 * Converts memory sizes between a count of kilobytes and text with a unit suffix, using powers of
 * 1024. mapFormatType maps each suffix, in long or one-letter form, to a Type code. fromKb and
 * toKb then scale the number by that code.
 */
package org.fenvelio.xcommon.system;

import lombok.NonNull;

import org.fenvelio.xcommon.entity.XObj;
import org.fenvelio.xcommon.struct.XClas;

public final class XMem {

  class Type {
    static final int KB = 1;
    static final int MB = 2;
    static final int GB = 3;
    static final int TB = 4;
  }
  
  public static final Long B_KB = 1024l;
  public static final Long B_MB = B_KB * 1024l;
  public static final Long B_GB = B_MB * 1024l;
  public static final Long B_TB = B_GB * 1024l;

  public static final Long KB_MB = 1024l;
  public static final Long KB_GB = KB_MB * 1024l;
  public static final Long KB_TB = KB_GB * 1024l;

  static final XObj mapFormatType;
  static {
    mapFormatType = new XObj()
      .put("KB", Type.KB)
      .put("MB", Type.MB)
      .put("GB", Type.GB)
      .put("TB", Type.TB)
      .put("K", Type.KB)
      .put("M", Type.MB)
      .put("G", Type.GB)
      .put("T", Type.TB);
  }

  /**
   * Any code outside the four Type values throws.
   */
  static double fromKb(@NonNull Double kb, @NonNull Integer type) {
    switch (type) {
      case Type.KB:
        return kb;
      case Type.MB:
        return kb / KB_MB;
      case Type.GB:
        return kb / KB_GB;
      case Type.TB:
        return kb / KB_TB;
      default:
        throw XError.init("Invalid");
    }
  }
  static double toKb(@NonNull Double value, @NonNull Integer type) {
    switch (type) {
      case Type.KB:
        return value;
      case Type.MB:
        return value * KB_MB;
      case Type.GB:
        return value * KB_GB;
      case Type.TB:
        return value * KB_TB;
      default:
        throw XError.init("Invalid");
    }
  }
  /**
   * The value is rounded to a whole number and followed by the upper-cased unit, so toStr(2048,
   * "mb") gives 2048 / 1024 = 2 and returns "2MB".
   */
  public static String toStr(@NonNull Number kb, @NonNull String unit) {
    unit = unit.toUpperCase();
    int type = (int) XClas.cast(mapFormatType.get(unit));
    double kbLong = XClas.toDouble(kb);
    double value = fromKb(kbLong, type);
    return (Math.round(value)) + unit;
  }
  /**
   * The regex strips everything except digits and dots, as well as any dot not followed by a
   * digit, to get the number. The unit is the text after that many characters. For "1.5G" this
   * gives value 1.5, unit "G" and type GB, so the result is 1.5 × 1048576 = 1572864 KB.
   */
  public static long fromStr(@NonNull String mem) {
    String valueStr = mem.replaceAll("[^\\d.]+|\\.(?!\\d)", "");
    double value = XClas.toDouble(valueStr);
    String unit = mem.substring(valueStr.length()).trim();
    int type = (int) XClas.cast(mapFormatType.get(unit.toUpperCase()));
    double kb = toKb(value, type);
    return Math.round(kb);
  }

}
