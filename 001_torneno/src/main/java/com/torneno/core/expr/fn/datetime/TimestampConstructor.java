/*
 * Builds a timestamp from integer year, month, day and optional hour, minute, second and
 * millisecond arguments, as the expression function "datetime". op reads the seven parameters,
 * sets missing time parts to zero and passes them to the static timestamp chain, whose shorter
 * overloads all delegate to the ten-argument form. That form checks the date on a non-lenient
 * Gregorian calendar, normalises the time of day through TimeConstructor.time, adds it and the
 * milliseconds to midnight, and converts the epoch milliseconds with Cast.toKTimestamp. Two flags
 * derived from the scalar array decide whether bad input yields a null timestamp or an
 * IllegalArgumentException.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * Extend the base {@link PublicSignature} to allow for optional hour,
 * minute, second, and ms parameters.
 */
public class TimestampConstructor extends PublicSignature
{
  public static final String FN_NAME = "datetime";

  /**
   * Declares a TIMESTAMP result over seven INTEGER parameters in the order year, month, day, hour,
   * minute, second, millisecond. Every one defaults to 0, so callers may omit the trailing time
   * arguments.
   */
  public TimestampConstructor()
  {
    super(Type.TIMESTAMP, new Type[] {Type.INTEGER, Type.INTEGER, Type.INTEGER, Type.INTEGER,
        Type.INTEGER, Type.INTEGER, Type.INTEGER});
    setDefaultParameters(Type.INTEGER.valueOf(0), Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0), Type.INTEGER.valueOf(0),
        Type.INTEGER.valueOf(0), Type.INTEGER.valueOf(0), Type.INTEGER.valueOf(0));
  }

  @Override
  protected void opEmpty(boolean[] scalar, Value[] params, AppianScriptContext ctx)
  {
    // Validation runs only when all three date flags are true; if any is false the method returns
    // without checking. With all three true, a null year after adjustYear, a null month or day, or
    // a date that timestamp rejects raises IllegalArgumentException.
    boolean nullDateOnException = !(scalar[0] & scalar[1] & scalar[2]);
    if(nullDateOnException){
      return;
    }

    Integer month = (Integer) params[1].getValue();
    Integer day = (Integer) params[2].getValue();
    Integer year = DateConstructor.adjustYear(params[0].intValue());
    if (year == null) {
      throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
    }

    if (month == null || day == null) {
      throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
    }

    // Both flags are passed as false, so an invalid date throws inside timestamp rather than
    // returning null; the null test only catches a null result.
    if (null == timestamp(false, false, year, month, day, 0, 0, 0, 0)) {
      throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
    }
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params)
  {
    // A false flag on any date parameter makes an invalid date produce a null timestamp, and a
    // false flag on any of the four time parameters does the same for an invalid time. When all
    // the flags are true, the same faults throw instead.
    boolean nullDateOnException = !(scalar[0] & scalar[1] & scalar[2]);
    boolean nullTimeOnException = !(scalar[3] & scalar[4] & scalar[5] & scalar[6]);

    Integer month = (Integer) params[1].getValue();
    Integer day = (Integer) params[2].getValue();
    // adjustYear runs before the range check in timestamp, so that check sees the adjusted year.
    Integer year = DateConstructor.adjustYear((Integer) params[0].getValue());
    if (year == null) {
      if (nullDateOnException) {
        return Type.TIMESTAMP.valueOf((Double)null);
      }
      else {
        throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
      }
    }
    if (month == null || day == null) {
      if (nullDateOnException) {
        return Type.TIMESTAMP.valueOf((Double)null);
      }
      else {
        throw new IllegalArgumentException("Cannot construct timestamp from invalid date");
      }
    }

    Integer hour = (Integer) params[3].getValue();
    Integer minute = (Integer) params[4].getValue();
    Integer second = (Integer) params[5].getValue();
    Integer millis = (Integer) params[6].getValue();

    // A null hour, minute or second counts as 0; a null millisecond is handled separately below.
    if (hour == null) {
      hour = 0;
    }
    if (minute == null) {
      minute = 0;
    }
    if (second == null) {
      second = 0;
    }

    Double timestamp = null;
    // A null millisecond, or Integer.MIN_VALUE, skips construction and yields a null TIMESTAMP
    // value.
    if (millis != null && millis != Integer.MIN_VALUE) {
      timestamp =  timestamp(nullDateOnException, nullTimeOnException, year, month, day,
          hour,
          minute,
          second,
          millis);
    }
  
    return Type.TIMESTAMP.valueOf(timestamp);

  }

  /**
   * Midnight of the given date: delegates with hour, minute, second and millisecond all 0.
   */
  public static Double timestamp(boolean nullDateOnException, boolean nullTimeOnException, int year, int month, int day)
  {
    return timestamp(nullDateOnException, nullTimeOnException, year, month, day,
                     0, 0, 0, 0);
  }
  /**
   * Delegates with millisecond 0.
   */
  public static Double timestamp(boolean nullDateOnException, boolean nullTimeOnException, int year, int month, int day,
                                 int hour, int minute, int second)
  {
    return timestamp(nullDateOnException, nullTimeOnException, year, month, day,
                     hour, minute, second, 0);
  }

  /**
   * Days per month, indexed by month - 1. The leap table differs only in February, which has 29
   * days.
   */
  private static final int[] DAYS_IN_MONTH = {
    31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
  };

  private static final int[] LEAP_DAYS_IN_MONTH = {
    31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
  };

  public static Double timestamp(boolean nullDateOnException, boolean nullTimeOnException, int year, int month, int day, int hour, int minute, int second, int millis)
  {
    return timestamp(nullDateOnException, nullTimeOnException, false, year, month, day, hour, minute, second, millis);
  }
  /**
   * When allowDayAboveRange is true, a day past the end of the month is clamped to the last day
   * instead of failing: day 31 in month 2 becomes 29 in a leap year and 28 otherwise. The other
   * overloads pass false.
   */
  public static Double timestamp(boolean nullDateOnException, boolean nullTimeOnException, boolean allowDayAboveRange, int year, int month, int day, int hour, int minute, int second, int millis)
  {
    Calendar cal = newGregorianCalendar();
    // With leniency off, the getTimeInMillis calls below throw on fields outside their calendar
    // range instead of rolling them over into the next month or year.
    cal.setLenient(false);
    // only four-digit years are accepted
    if (year < 1000 || year > 9999) {
      if(nullDateOnException){
        return null;
      }
      throw new IllegalArgumentException("Date out of range: Invalid month");
    }
    if (month < 1 || month > 12) {
      if(nullDateOnException){
        return null;
      }
      throw new IllegalArgumentException("Date out of range: Invalid month");
    }
  
    if (day < 1) {
      if(nullDateOnException){
        return null;
      }
      throw new IllegalArgumentException("Date out of range: Invalid day");
    }
    int[] daysInMonth = IsLeapYear.isLeapYear(year) ? LEAP_DAYS_IN_MONTH : DAYS_IN_MONTH;
    int lastDayOfMonth = daysInMonth[month - 1];
    if (day > lastDayOfMonth) {
      if (allowDayAboveRange) {
        day = lastDayOfMonth;
      } else {
        if(nullDateOnException){
          return null;
        }
        throw new IllegalArgumentException("Date out of range: Invalid day");
      }
    }
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DAY_OF_MONTH, day);

    // Force the validation of the date
    if(nullDateOnException){
      try {
        cal.getTimeInMillis();
      } catch (RuntimeException e) {
        return null;
      }
    }
    else {
        cal.getTimeInMillis();
    }
    // Millisecond values of Integer.MAX_VALUE and Integer.MIN_VALUE + 1 return positive and
    // negative infinity. This happens after the date checks and before any time checks.
    if (millis == Integer.MAX_VALUE) {
      return Double.POSITIVE_INFINITY;
    } else if (millis == Integer.MIN_VALUE + 1) {
      return Double.NEGATIVE_INFINITY;
    }

    // now calculate the time in a defensive way
    Integer time = TimeConstructor.time(hour, minute, second, 0);
    
    if(time == null){
      if(nullTimeOnException){
        return null;
      } else {
        throw new IllegalArgumentException("Cannot construct timestamp from invalid time");
      }
    }
    
    int itime = time.intValue();
    
    // A time of Integer.MIN_VALUE is treated like null: the result is null under
    // nullTimeOnException and an exception otherwise.
    if(itime == Integer.MIN_VALUE){
      if(nullTimeOnException){
        return null;
      } else {
        throw new IllegalArgumentException("Cannot construct timestamp from invalid time");
      }
    }

    // break each value back down into 'bucketed' values
    itime /= 1000;
    // itime now holds seconds. A time of 3,723,000 ms gives 3723 s, so second is 3, minute 2 and
    // hour 1. hour keeps the remainder mod 24, which drops whole days.
    second = itime % 60;
    itime /= 60;
    minute = itime % 60;
    itime /= 60;
    hour = itime % 24;
    // reset the time fields to midnight, then add the time as milliseconds
    cal.set(Calendar.HOUR_OF_DAY, 0); // reset to 0 hour;
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // The recomputed time of day plus the raw millis is added to midnight's epoch milliseconds, so
    // millis is not bounded here: 1500 adds one and a half seconds, and a large value can cross
    // into the next day.
    cal.setTimeInMillis(cal.getTimeInMillis() + 
                        TimeConstructor.time(hour, minute, second, 0).intValue()
                        + millis);
    
    // A conversion failure in Cast.toKTimestamp becomes null under nullTimeOnException and is
    // rethrown otherwise.
    try {
        return coreTimestamp(cal);
    } catch (RuntimeException e) {
        if (nullTimeOnException) {
            return null;
        } else {
        throw e;
        }
    }
  }

  /**
   * These coreTimestamp overloads reduce a Date or Calendar to its epoch milliseconds and pass
   * them to Cast.toKTimestamp.
   */
  static final Double coreTimestamp(java.util.Date date)
  {
    return coreTimestamp(date.getTime());
  }

  static final Double coreTimestamp(Calendar calendar)
  {
    return coreTimestamp(calendar.getTimeInMillis());
  }

  static final Double coreTimestamp(long msSince1970)
  {
    return Cast.toKTimestamp(msSince1970);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
