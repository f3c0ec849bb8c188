package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Tolerance;

import java.sql.Date;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Builds a date from year, month and day. Two-digit years are expanded, and days
 * beyond the end of the month can optionally be clamped to the last day.
 */

public class DateConstructor extends PublicSignature {
  public static final String FN_NAME = "date";


  // month lengths for a common year followed by a leap year
  private static final int[] DAYS_IN_MONTH_CYCLE = new int[] {
    31,  28,  31,  30,  31,  30,  31,  31,  30,  31,  30,  31,
    31,  29,  31,  30,  31,  30,  31,  31,  30,  31,  30,  31
  };

  public DateConstructor() {
    super(Type.DATE, new Type[] {Type.INTEGER, Type.INTEGER, Type.INTEGER});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    // If any of year, month or day is null, the result is a null date.
    Integer date = null;
    Integer year = (Integer)params[0].getValue();
    Integer month = (Integer)params[1].getValue();
    Integer day = (Integer)params[2].getValue();
    if (year != null && month != null && day != null) {
      date = date(year, month, day);
    } else {
      date = null;
    }
    return Type.DATE.valueOf(date);
  }

  /**
   * This value is set once by the static initializer when the class loads.
   */
  private static int TWO_DIGIT_YEAR_CUTOVER = 29;
  public static final int EARLY_YEAR = 1900;
  public static final int LATER_YEAR = 2000;

  static {
    // Inits the twoDigitYearCutover
    initTwoDigitYearCutover();
  }

  public static int getTwoDigitYearCutover() {
    return TWO_DIGIT_YEAR_CUTOVER;
  }

  /*
   * Two-digit years below the cutover resolve into the 2000s, the rest into the 1900s.
   * The cutover is the two-digit year eighty years before the current year.
   */
  static void initTwoDigitYearCutover() {
    Date date = new Date (System.currentTimeMillis());
    // Date.getYear counts years from 1900.
    int currentYear = date.getYear() + EARLY_YEAR;
    int eightyYearsAgo = currentYear - 80;
    // For example, a current year of 2090 gives 2010, so the cutover is 10. Adding 100 keeps a
    // negative remainder in the range 0 to 99.
    int cutover = eightyYearsAgo % 100;
    if (cutover < 0) {
      cutover += 100;
    }
    TWO_DIGIT_YEAR_CUTOVER = cutover;
  }

  /**
   * Years from -100 to 99 are moved into the 1900s (50 and above) or the 2000s;
   * other years are returned unchanged.
   */
  public static Integer adjust_jd_year(Integer year) {
    // For example, 60 becomes 1960, 10 becomes 2010, and -5 becomes 1995.
    if (year >= -100 && year <= 99) {
      if (year >= 50) {
        return year + EARLY_YEAR;
      } else {
        return year + LATER_YEAR;
      }
    } else {
      return year;
    }
  }


  /**
   * returns an adjusted 4-digit year... returns null for all out-of-range values
   *
   * @param year in
   * @return 4-digit year
   */
  public static Integer adjustYear(Integer year) {
    if (year == null) return null;
    int iyear = year.intValue();
    // Integer.MIN_VALUE is treated like null.
    if (iyear == Integer.MIN_VALUE) return null;
    // With a cutover of 45, 30 becomes 2030, 60 becomes 1960, 1999 is kept, and 500 gives null.
    if (iyear > -1 && iyear < TWO_DIGIT_YEAR_CUTOVER) {
      return new Integer(iyear + LATER_YEAR);
    } else if (iyear >= TWO_DIGIT_YEAR_CUTOVER && iyear < 100) {
      return new Integer(iyear + EARLY_YEAR);
    } else if (iyear >= 1000 && iyear <= 9999) {
      return year;
    } else {
      return null;
    }
  }

  public static Integer date(Integer year, Integer month, Integer day) {
    return date(year, month, day, false);
  }

  public static Integer date(Integer year, Integer month, Integer day, boolean allowDayAboveRange) {
    GregorianCalendar cal = newGregorianCalendar();
    // Non-lenient mode makes out-of-range fields throw. The catch below then returns null.
    cal.setLenient(false);
    Integer y = adjustYear(year);
    if (y == null ||
        month == null || day == null) return null;
    if (month.intValue() < 1 || month.intValue() > 12) return null;
    if (day.intValue() < 1) return null;

    int lastDayOfMonth = DAYS_IN_MONTH_CYCLE[(month.intValue() - 1) + (IsLeapYear.isLeapYear(year.intValue()) ? 12 : 0) % 24];

    if (day > lastDayOfMonth) {
      if (allowDayAboveRange) {
        // With clamping, April 31 becomes April 30 instead of null.
        day = lastDayOfMonth;
      } else {
        return null;
      }
    }

    try {
      cal.set(Calendar.YEAR, y.intValue());
      cal.set(Calendar.MONTH, month.intValue() - 1);
      cal.set(Calendar.DAY_OF_MONTH, day.intValue());
      return coreDate(cal);
    } catch(Exception e) {
      return null;
    }
  }


  public static final Integer coreDate(java.util.Date date) {
    return coreDate(date.getTime());
  }

  public static final Integer coreDate(Calendar calendar) {
    return coreDate(calendar.getTimeInMillis());
  }

  public static final Integer coreDate(long msSince1970) {
    // The fractional day is floored, leaving a whole-day count.
    return Tolerance.floor(TimestampConstructor.coreTimestamp(msSince1970));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
