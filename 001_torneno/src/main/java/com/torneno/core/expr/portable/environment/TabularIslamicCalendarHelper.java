/*
 * Static day arithmetic for tabular Islamic calendars, selected by a calendar id string. There are
 * eight ids in two groups of four. getEpochFromId maps ids 1 to 4 to epoch A and ids 5 to 8 to
 * epoch B, while the map and getTypeFromId give both groups types 1 to 4 in order. getIslamicEpoch
 * turns the epoch letter into a day offset, isLeapYear picks leap years within a 30-year cycle,
 * and monthStart counts days from the start of year 1, which handleComputeMonthStart shifts by
 * that offset. Only type 1 has its own formulas; every other type shares one set.
 */
package com.torneno.core.expr.portable.environment;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class TabularIslamicCalendarHelper extends IslamicCalendarHelper {

  // Calendar constants; months are 0-based here.
  public final static int MUHARRAM = 0;
  public final static int SAFAR = 1;
  public final static int RABI_1 = 2;
  public final static int RABI_2 = 3;
  public final static int JUMADA_1 = 4;
  public final static int JUMADA_2 = 5;
  public final static int RAJAB = 6;
  public final static int SHABAN = 7;
  public final static int RAMADAN = 8;
  public final static int SHAWWAL = 9;
  public final static int DHU_AL_QIDAH = 10;
  /**
   * This is the only month whose length depends on the year: it gains a day in a leap year.
   */
  public final static int DHU_AL_HIJJAH = 11;
 

  /**
   * Type codes choose the leap-year rule. Only TYPE_1 has its own branch in the switches below;
   * TYPE_4 and unknown codes fall to the default branch along with TYPE_2 and TYPE_3.
   */
  public final static int TYPE_1 = 1;
  public final static int TYPE_2 = 2;
  public final static int TYPE_3 = 3;
  public final static int TYPE_4 = 4;

  // Epoch constants
  public final static String EPOCH_A = "A";
  public final static String EPOCH_B = "B";

  private static final String TABULAR_ISLAMIC_CALENDAR_1_ID = "tabularislamic1";
  private static final String TABULAR_ISLAMIC_CALENDAR_2_ID = "tabularislamic2";
  private static final String TABULAR_ISLAMIC_CALENDAR_3_ID = "tabularislamic3";
  private static final String TABULAR_ISLAMIC_CALENDAR_4_ID = "tabularislamic4";
  private static final String TABULAR_ISLAMIC_CALENDAR_5_ID = "tabularislamic5";
  private static final String TABULAR_ISLAMIC_CALENDAR_6_ID = "tabularislamic6";
  private static final String TABULAR_ISLAMIC_CALENDAR_7_ID = "tabularislamic7";
  private static final String TABULAR_ISLAMIC_CALENDAR_8_ID = "tabularislamic8";
  /**
   * Ids n and n+4 map to the same type and differ only in epoch. Map.get matches keys exactly, but
   * calendarIsTabularIslamic ignores case.
   */
  public static final Map<String, Integer> TABULAR_ISLAMIC_CALENDAR_IDS_MAP;
  static {
    Map<String, Integer> tici = new HashMap<>();
    tici.put(TABULAR_ISLAMIC_CALENDAR_1_ID, TYPE_1);
    tici.put(TABULAR_ISLAMIC_CALENDAR_2_ID, TYPE_2);
    tici.put(TABULAR_ISLAMIC_CALENDAR_3_ID, TYPE_3);
    tici.put(TABULAR_ISLAMIC_CALENDAR_4_ID, TYPE_4);
    tici.put(TABULAR_ISLAMIC_CALENDAR_5_ID, TYPE_1);
    tici.put(TABULAR_ISLAMIC_CALENDAR_6_ID, TYPE_2);
    tici.put(TABULAR_ISLAMIC_CALENDAR_7_ID, TYPE_3);
    tici.put(TABULAR_ISLAMIC_CALENDAR_8_ID, TYPE_4);
    TABULAR_ISLAMIC_CALENDAR_IDS_MAP = Collections.unmodifiableMap(tici);
  }

  private TabularIslamicCalendarHelper(){}

  @ObjectiveCName("islamicEpochFromEpicNamed:")
  public static int getIslamicEpoch(String epoch) {
    // Any value other than "B" (ignoring case), including null and empty, gives 1948439; "B" gives
    // 1948440, one day later.
    if (epoch == null || epoch.length() == 0
        || !TabularIslamicCalendarHelper.EPOCH_B.equalsIgnoreCase(epoch)) {
      return 1948439;
    } else {
      return 1948440;
    }
  }

  @ObjectiveCName("handleGetMonthLengthForExtendedYear:month:type:")
  public static int handleGetMonthLength(int extendedYear, int month, int type) {

    // Even month indexes get 30 days and odd ones 29. For example, month 0 gives 29 + 1 % 2 = 30
    // and month 1 gives 29 + 2 % 2 = 29.
    int length = 29 + (month + 1) % 2;

    if (month == DHU_AL_HIJJAH
        && isLeapYear(extendedYear, type)) {
      length++;
    }

    return length;
  }

  @ObjectiveCName("handleGetYearLengthForExtendedYear:type:")
  public static int handleGetYearLength(int extendedYear, int type) {
    // 354 days in a common year (six 30-day and six 29-day months), plus the leap day in month 11.
    return 354 + (isLeapYear(extendedYear, type) ? 1 : 0);
  }

  @ObjectiveCName("handleComputeMonthStartForYear:month:type:epoch:")
  public static int handleComputeMonthStart(int year, int month, int type,int epoch) {
    // Adds epoch - 1 to a day count that starts at 0, so year 1, month 0 with epoch 1948439 gives
    // 0 + 1948439 - 1 = 1948438. The result is narrowed to int.
    return (int) monthStart(year, month, type) + epoch - 1;
  }

  @ObjectiveCName("yearCalcConstantForType:")
  public static int getYearCalcConstant(int type) {
    int yearCalcConstant;
    switch (type) {
      case TabularIslamicCalendarHelper.TYPE_1:
        yearCalcConstant = 10645;
        break;
      case TabularIslamicCalendarHelper.TYPE_2:
      case TabularIslamicCalendarHelper.TYPE_3:
      default:
        // use type II leap year cycle
        yearCalcConstant = 10646;
        break;
    }
    return yearCalcConstant;
  }

  @ObjectiveCName("isLeapYear:type:")
  public static boolean isLeapYear(int year, int type) {
    boolean isLeap;
    switch (type) {
      case TabularIslamicCalendarHelper.TYPE_1:
        // A year is a leap year when (shift + 11 * year) mod 30 is below 11. Since 11 and 30 share
        // no factor, every 30 consecutive years hold exactly 11 leap years. Type 1 shifts by 15
        // and the other types by 14, so they disagree on some years: year 15 gives 180 % 30 = 0
        // (leap) for type 1, but 179 % 30 = 29 (common) for type 2.
        isLeap = ((15 + 11 * year) % 30) < 11;
        break;
      case TabularIslamicCalendarHelper.TYPE_2:
      case TabularIslamicCalendarHelper.TYPE_3:
      default:
        isLeap = ((14 + 11 * year) % 30) < 11;
        break;
    }
    return isLeap;
  }

  @ObjectiveCName("yearStart:type:")
  public static long yearStart(int year, int type) {
    long yearStart;
    switch (type) {
      case TabularIslamicCalendarHelper.TYPE_1:
        // Counts 354 days per elapsed year plus the leap days so far. For example, type 1, year 2
        // gives 354 + floor(26 / 30) = 354. The result equals monthStart with month 0.
        yearStart = (year - 1) * 354
            + (long) Math.floor((4 + (11 * year)) / 30.0);
        break;
      case TabularIslamicCalendarHelper.TYPE_2:
      case TabularIslamicCalendarHelper.TYPE_3:
      default:
        yearStart = (year - 1) * 354
            + (long) Math.floor((3 + (11 * year)) / 30.0);
        break;
    }

    return yearStart;
  }

  @ObjectiveCName("monthStartForYear:month:type:")
  public static long monthStart(int year, int month, int type) {
    long monthStart;
    switch (type) {
      case TabularIslamicCalendarHelper.TYPE_1:
        monthStart = (long) Math.ceil(29.5 * month)
            + (year - 1) * 354
            + (long) Math.floor((4 + (11 * year)) / 30.0);
        break;
      case TabularIslamicCalendarHelper.TYPE_2:
      case TabularIslamicCalendarHelper.TYPE_3:
      default:
        // ceil(29.5 * month) adds the days of the alternating 30- and 29-day months before this
        // one; month 2 gives 59 = 30 + 29. With type 2, year 3, month 2 gives 59 + 708 + floor(36
        // / 30) = 768, counting the leap day of year 2.
        monthStart = (long) Math.ceil(29.5 * month)
            + (year - 1) * 354
            + (long) Math.floor((3 + (11 * year)) / 30.0);
        break;
    }

    return monthStart;
  }

  @ObjectiveCName("tabularIslamicCalendarIdForEpoch:")
  public static Integer getTabularIslamicCalendarId(String epoch) {
    // Looks up the argument as a calendar-id key, matching case exactly, and returns its type
    // code, or null for a string that is not a key.
    return TABULAR_ISLAMIC_CALENDAR_IDS_MAP.get(epoch);
  }

  @ObjectiveCName("epochFromCalendarId:")
  public static String getEpochFromId(String id) {
    String epoch = null;
    // Comparisons ignore case, so an unknown or null id leaves epoch null.
    if (TABULAR_ISLAMIC_CALENDAR_1_ID.equalsIgnoreCase(id)
        || TABULAR_ISLAMIC_CALENDAR_2_ID.equalsIgnoreCase(id)
        || TABULAR_ISLAMIC_CALENDAR_3_ID.equalsIgnoreCase(id)
        || TABULAR_ISLAMIC_CALENDAR_4_ID.equalsIgnoreCase(id)) {
      epoch = EPOCH_A;
    } else if (TABULAR_ISLAMIC_CALENDAR_5_ID.equalsIgnoreCase(id)
        || TABULAR_ISLAMIC_CALENDAR_6_ID.equalsIgnoreCase(id)
        || TABULAR_ISLAMIC_CALENDAR_7_ID.equalsIgnoreCase(id)
        || TABULAR_ISLAMIC_CALENDAR_8_ID.equalsIgnoreCase(id)) {
      epoch = EPOCH_B;
    }
    return epoch;
  }

  @ObjectiveCName("typeFromCalendarId:")
  public static int getTypeFromId(String id) {
    // Stays 0 for an unknown or null id. 0 matches no type constant, and the switches above treat
    // it like type 2.
    int type = 0;
    if (TABULAR_ISLAMIC_CALENDAR_1_ID.equalsIgnoreCase(id) || TABULAR_ISLAMIC_CALENDAR_5_ID.equalsIgnoreCase(id)) {
      type = TYPE_1;
    } else if (TABULAR_ISLAMIC_CALENDAR_2_ID.equalsIgnoreCase(id) || TABULAR_ISLAMIC_CALENDAR_6_ID.equalsIgnoreCase(id)) {
      type = TYPE_2;
    } else if (TABULAR_ISLAMIC_CALENDAR_3_ID.equalsIgnoreCase(id) || TABULAR_ISLAMIC_CALENDAR_7_ID.equalsIgnoreCase(id)) {
      type = TYPE_3;
    } else if (TABULAR_ISLAMIC_CALENDAR_4_ID.equalsIgnoreCase(id) || TABULAR_ISLAMIC_CALENDAR_8_ID.equalsIgnoreCase(id)) {
        type = TYPE_4;
    }
    return type;
  }

  @ObjectiveCName("calendarIsTabularIslamic:")
  public static boolean calendarIsTabularIslamic(String calendarId) {
    // Membership test over the map keys that ignores case. A null calendarId never matches,
    // because equalsIgnoreCase(null) is false.
    return TABULAR_ISLAMIC_CALENDAR_IDS_MAP.keySet().stream().anyMatch(key -> key.equalsIgnoreCase(calendarId));
  }
}
