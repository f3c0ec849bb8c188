/*
 * Gives the number of days in a date's month. op converts the integer date with Cast and passes
 * the 1-based month and the full year to daysInMonth, which DaysInMonth also calls.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformIntegerFromDate;
import com.torneno.core.type.Cast;

import java.util.Date;

public class DaysInDate extends UniformIntegerFromDate implements Constants {

  public static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  @Override
  public Integer op(Integer idate) {
    Date date = Cast.toJavaDate(idate);
    return daysInMonth(date.getMonth() + 1, date.getYear() + 1900);
  }

  public static Integer daysInMonth(Integer month, Integer year) {
    int dm;
    if (month == null || year == null) {
      return null;
    }
    if (month < 1 || month > 12) {
      return null;
    }

    // days of a non-leap year, with February adjusted below for leap years
    dm = DAYS_IN_MONTH[(month - 1) % 12];

    // February gives 29 instead of 28 whenever IsLeapYear.isLeapYear reports the year as a leap
    // year.
    if( month == 2 && IsLeapYear.isLeapYear(year)) { 
      dm = 29;
    }
    return dm;
  }

}
