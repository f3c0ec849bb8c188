package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.sql.Date;

/**
 * Difference between two dates as an integer count in the given unit. The unit defaults to "d" and
 * is matched case-insensitively.
 */
public class DateDifference extends PublicSignature {

  public static final String FN_NAME = "datedifference";

  public static final String DEFAULT_UNIT = "d";

  public DateDifference() {
    super(Type.INTEGER, Type.DATE, Type.DATE, Type.STRING);
    setDefaultParameters(null, null, Type.STRING.valueOf(DEFAULT_UNIT));
  }

  @Override
  protected Value op(boolean propogateNull[], Value[] values) {
    Integer start = (Integer) values[0].getValue();
    Integer end = (Integer) values[1].getValue();
    String unit = (String) values[2].getValue();
    if (start == null || end == null) {
      return Type.INTEGER.valueOf(null);
    }
    return Type.INTEGER.valueOf(datedif(start, end, unit));
  }

  // Returns null for an unknown unit
  public static Integer datedif(int start, int end, String unit) {
    if (unit == null) {
      unit = DEFAULT_UNIT;
    } else {
      unit = unit.toLowerCase();
    }
    // The helpers below assume start is not after end, so the dates are swapped here and the sign
    // is restored at the end.
    boolean negate = end < start;
    if (negate) {
      int temp = start;
      start = end;
      end = temp;
    }
    Date startDate = Cast.toJavaDate(start);
    Date endDate = Cast.toJavaDate(end);
    int r;
    if ("m".equals(unit)) {
      r = datedif_m(startDate, endDate);
    } else if ("d".equals(unit)) {
      // Day counts come straight from the integer day numbers, with no Date conversion.
      r = end - start;
    } else if ("y".equals(unit)) {
      r = datedif_y(startDate, endDate);
    } else if ("md".equals(unit)) {
      r = datedif_md(startDate, endDate);
    } else if ("ym".equals(unit)) {
      r = datedif_ym(startDate, endDate);
    } else if ("yd".equals(unit)) {
      r = datedif_yd(startDate, endDate);
    } else {
      // An unrecognised unit gives null, and op passes it on as a null integer.
      return null;
    }
    // Restore the sign lost by the swap.
    if (negate) {
      r = -r;
    }
    return r;
  }

  public static int year(int idate) {
    Date date = Cast.toJavaDate(idate);
    // java.util.Date counts years from 1900.
    return date.getYear() + 1900;
  }

  public static int year(Date date) {
    return date.getYear() + 1900;
  }

  public static int month(int idate) {
    Date date = Cast.toJavaDate(idate);
    // +1 to adjust for the 0-11 month range
    return date.getMonth() + 1;
  }

  public static int month(Date date) {
    // +1 to adjust for the 0-11 month range
    return date.getMonth() + 1;
  }

  public static int day(int idate) {
    Date date = Cast.toJavaDate(idate);
    return date.getDate();
  }

  public static int day(Date date) {
    return date.getDate();
  }

  public static int datedif_m(Date start, Date end) {
    int ye = year(end);
    int ys = year(start);
    int ym = (ye - ys - 1) * 12;

    if (ye == ys) {
      return month(end) - month(start);
    } else {
      // This is whole years between, plus the months left in the start year, plus the months into
      // the end year. Nov 2020 to Feb 2021 gives 0 + 1 + 2 = 3.
      return ym + (12 - month(start)) + month(end);
    }
  }

  public static int datedif_d(Date start, Date end) {
    return Cast.toKDate(end) - Cast.toKDate(start);
  }

  /**
   * Only the calendar years are compared, so Dec 31 2020 to Jan 1 2021 gives 1.
   */
  public static int datedif_y(Date start, Date end) {
    int ye = year(end);
    int ys = year(start);
    return ye - ys;
  }

  public static int datedif_md(Date start, Date end) {
    // difference in days assuming same year and month
    int ys = year(start);
    // Keep the years the same
    Integer endy = DateConstructor.date(ys, month(start), day(end));
    // But use start month instead of end month
    return (endy != null ? day(endy) : day(end)) - day(start);
  }

  public static int datedif_ym(Date start, Date end) {
    // difference in months assuming same year
    int ys = year(start);
    // Keep the years the same
    // Use the end day for the endy day, in case the day is greater than the # days in the month from our start day, we don't want the date function overflowing
    //    and adding extra months we didn't want, as in -> # of days in month > than # days in month in month 1 == overflow of months!
    Integer endy = DateConstructor.date(ys, month(end), day(end));
    // use start month instead of end month
    return (endy != null ? month(endy) : month(end)) - month(start);
  }

  public static int datedif_yd(Date start, Date end) {
    // difference in days assuming same year
    int ys = year(start);
    // Keep the years the same
    // Use the end day for the endy day, in case the day is greater than the # days in the month from our start day, we don't want the date function overflowing
    //    and adding extra years we didn't want, as in -> if our end date is later than the start date (month / day), will add an extra year!
    // Add on the desired day of year range to the start date and we'll get back a date we can do day difference on
    // day difference on the day of year
    int endy = DateConstructor.date(ys, month(end), day(end), true);
    // endy is already an integer day number, so it is subtracted from the start's day number
    // directly.
    return endy - Cast.toKDate(start);
  }

}
