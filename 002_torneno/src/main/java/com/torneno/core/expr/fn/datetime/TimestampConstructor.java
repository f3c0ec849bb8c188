/*
 * Builds a timestamp from year, month, day, hour, minute, second and millisecond integers for a
 * script function whose seven integer parameters default to 0. op reads the arguments, adjusts the
 * year through DateConstructor.adjustYear, fills missing time fields with 0, and calls the static
 * timestamp overloads. Each shorter overload pads with zeros until the ten-argument form checks
 * the date against the month-length tables, folds the time of day into calendar milliseconds, and
 * converts them through Cast.toKTimestamp. The scalar flags decide whether a bad date or time
 * yields null or an IllegalArgumentException.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;

public class TimestampConstructor
    extends Signature
    implements Constants {

  public TimestampConstructor() {
    super(
        Type.TIMESTAMP,
        Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER);
    setDefaultParameters(
        Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)),
        Type.INTEGER.valueOf(Integer.valueOf(0)));
  }

  @Override
  protected void opEmpty(boolean[] scalar, Value[] params, AppianScriptContext context) {
    // The flag is true when any of the year, month or day arguments is not scalar, and then
    // opEmpty checks nothing. When all three are scalar, an invalid date throws.
    boolean nullDateOnException = !(scalar[0] & scalar[1] & scalar[2]);
    if (nullDateOnException) { return; }

    Integer month = (Integer) params[1].getValue();
    Integer day = (Integer) params[2].getValue();

    Integer year = DateConstructor.adjustYear(params[0].intValue());

    if (year == null) { throw new IllegalArgumentException("Cannot construct timestamp from invalid date"); }

    if (year == null || month == null || day == null) { throw new IllegalArgumentException("Cannot construct timestamp from invalid date"); }
    // Passing false for both flags makes the static check throw on a bad date. The time fields are
    // zero because only the date is checked here.
    if (null ==
        timestamp(false, false, year.intValue(), month.intValue(), day.intValue(), 0, 0, 0, 0)) { throw new IllegalArgumentException("Cannot construct timestamp from invalid date"); }

  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    // A non-scalar date argument turns date errors into a null result, and a non-scalar time
    // argument does the same for time errors.
    boolean nullDateOnException = !(scalar[0] & scalar[1] & scalar[2]);
    boolean nullTimeOnException = !(scalar[3] & scalar[4] & scalar[5] & scalar[6]);

    Double timestamp = null;

    Integer month = (Integer) params[1].getValue();
    Integer day = (Integer) params[2].getValue();


    // adjustYear may return null, which is handled like a missing month or day below.
    Integer year = DateConstructor.adjustYear((Integer) params[0].getValue());

    if (year == null) {
      if (nullDateOnException) {
        return Type.TIMESTAMP.valueOf(timestamp);
      } else {
        throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
      }
    }

    if (year == null || month == null || day == null) {
      if (nullDateOnException) {
        return Type.TIMESTAMP.valueOf(timestamp);
      } else {
        throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
      }
    }

    Integer hour = (Integer) params[3].getValue();
    Integer minute = (Integer) params[4].getValue();
    Integer second = (Integer) params[5].getValue();
    Integer millis = (Integer) params[6].getValue();

    // Missing time fields count as midnight, so a null hour, minute or second never makes the
    // result null.
    if (hour == null) {
      hour = 0;
    }
    if (minute == null) {
      minute = 0;
    }
    if (second == null) {
      second = 0;
    }

    // A null millisecond or Integer.MIN_VALUE returns a null timestamp at once, without the date
    // and time checks below.
    if (millis == null || millis.intValue() == Integer.MIN_VALUE) {
      timestamp = null;
    } else {
      timestamp =
          timestamp(
              nullDateOnException,
              nullTimeOnException,
              year,
              month,
              day,
              hour,
              minute,
              second,
              millis);
    }

    return Type.TIMESTAMP.valueOf(timestamp);
  }

  /**
   * Date-only form that uses midnight and zero milliseconds.
   */
  public static Double timestamp(
      boolean nullDateOnException,
      boolean nullTimeOnException,
      int year,
      int month,
      int day) {
    return timestamp(
        nullDateOnException,
        nullTimeOnException,
        year,
        month,
        day,
        0,
        0,
        0,
        0);
  }

  /**
   * Same as the nine-argument form with zero milliseconds.
   */
  public static Double timestamp(
      boolean nullDateOnException,
      boolean nullTimeOnException,
      int year,
      int month,
      int day,
      int hour,
      int minute,
      int second) {
    return timestamp(
        nullDateOnException,
        nullTimeOnException,
        year,
        month,
        day,
        hour,
        minute,
        second,
        0);
  }

  /**
   * Month lengths for a common year, indexed by month - 1.
   */
  private static final int[] DAYS_IN_MONTH = new int[] {
      31,
      28,
      31,
      30,
      31,
      30,
      31,
      31,
      30,
      31,
      30,
      31
  };

  /**
   * Month lengths used when IsLeapYear.isLeapYear(year) is true, with February at 29.
   */
  private static final int[] LEAP_DAYS_IN_MONTH = new int[] {
      31,
      29,
      31,
      30,
      31,
      30,
      31,
      31,
      30,
      31,
      30,
      31
  };

  public static Double timestamp(
      boolean nullDateOnException,
      boolean nullTimeOnException,
      int year,
      int month,
      int day,
      int hour,
      int minute,
      int second,
      int millis) {
    return timestamp(
        nullDateOnException,
        nullTimeOnException,
        false,
        year,
        month,
        day,
        hour,
        minute,
        second,
        millis);
  }

    /**
     * With allowDayAboveRange a day past the month end is clamped instead of rejected. For
     * example, 2023-02-31 becomes 2023-02-28, while with the flag false it gives null or an
     * exception, as nullDateOnException decides.
     */
    public static Double timestamp(
            boolean nullDateOnException,
            boolean nullTimeOnException,
            boolean allowDayAboveRange,
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second,
            int millis) {

    Calendar cal = newGregorianCalendar();
    // A non-lenient calendar makes getTimeInMillis throw on inconsistent fields instead of rolling
    // them over.
    cal.setLenient(false);

    // Only four-digit years from 1000 to 9999 are accepted.
    if (year < 1000 || year > 9999) {
      if (nullDateOnException) { return null; }
      throw new IllegalArgumentException("Date out of range: Invalid month");
    }
    if (month < 1 || month > 12) {
      if (nullDateOnException) { return null; }
      throw new IllegalArgumentException("Date out of range: Invalid month");
    }

    if (day < 1) {
      if (nullDateOnException) { return null; }
      throw new IllegalArgumentException("Date out of range: Invalid day");
    }

    // For example, year 2024 and month 2 select index 1 of the leap table, so the last day is 29.
    int lastDayOfMonth = (IsLeapYear.isLeapYear(year) ? LEAP_DAYS_IN_MONTH : DAYS_IN_MONTH)[month - 1];
    if (day > lastDayOfMonth) {
      if (!allowDayAboveRange) {
        if (nullDateOnException) { return null; }
        throw new IllegalArgumentException("Date out of range: Invalid day");
      }
      day = lastDayOfMonth; // to the last day of the month
    }

    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DAY_OF_MONTH, day);
    // When date errors should give null, a calendar exception during this computation is turned
    // into a null result.
    if (nullDateOnException) {
      try {
        cal.getTimeInMillis(); // cal.set works slightly unintuitively with leading fields
        // that are out of range, so we need to compute something to make
        // it throw a better exception with an informative error message
      } catch (RuntimeException re) {
        return null;
      }
    } else {
      cal.getTimeInMillis(); // cal.set works slightly unintuitively with leading fields
      // that are out of range, so we need to compute something to make
      // it throw a better exception with an informative error message
    }

    // These two millisecond values give infinite timestamps. They are checked after the date is
    // validated but before the time is.
    if (millis == Integer.MAX_VALUE) {
      return Double.POSITIVE_INFINITY;
    }
    if (millis == -Integer.MAX_VALUE) {
      return Double.NEGATIVE_INFINITY;
    }

    // A null result or Integer.MIN_VALUE from TimeConstructor.time both count as an invalid time.
    Integer itime = TimeConstructor.time(hour, minute, second, 0);
    if (itime == null) {
      if (nullTimeOnException) { return null; }
      throw new IllegalArgumentException("Cannot construct timestamp from invalid time");
    }
    if (itime == Integer.MIN_VALUE) {
      if (nullTimeOnException) { return null; }
      throw new IllegalArgumentException("Cannot construct timestamp from invalid time");
    }

    // Splits the time's milliseconds into fields. For example, 3,723,000 ms gives 3723 seconds
    // (second 3), 62 minutes (minute 2) and hour 1. Hour is kept modulo 24, and the final
    // whole-day count is not used after this point.
    itime =
        Integer.valueOf(itime.intValue() / 1000); // seconds past midnight
    second = Integer.valueOf(itime.intValue() % 60);
    itime =
        Integer.valueOf(itime.intValue() / 60); // minutes past midnight
    minute = Integer.valueOf(itime.intValue() % 60);
    itime =
        Integer.valueOf(itime.intValue() / 60); // hours past midnight
    hour = Integer.valueOf(itime.intValue() % 24);
    itime =
        Integer.valueOf(itime.intValue() / 24); // days past midnight

    // Clears the time fields so the calendar holds midnight of the date, then adds the time of day
    // and millis as plain milliseconds. Millis are not range-checked here, so 1500 carries into
    // the next second.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.setTimeInMillis(
        cal.getTimeInMillis()
            + TimeConstructor.time(hour, minute, second, 0).intValue()
            + millis);

    // Errors while converting turn into null only when time errors should give null; otherwise
    // they are rethrown.
    try {
      return coreTimestamp(cal);
    } catch(RuntimeException re) {
      if (nullTimeOnException) { return null; }
      throw re;
    }
  }

  /**
   * The three coreTimestamp overloads all pass epoch milliseconds to Cast.toKTimestamp.
   */
  static final Double coreTimestamp(Date date) {
    return coreTimestamp(date.getTime());
  }

  static final Double coreTimestamp(Calendar calendar) {
    return coreTimestamp(calendar.getTimeInMillis());
  }


  static final Double coreTimestamp(long msSince1970) {
    return Cast.toKTimestamp(msSince1970);
  }

}
