/*
 * Returns the number of days in the month of an integer date; op converts it with Cast.toJavaDate
 * and passes the 1-based month and full year to daysInMonth, which DaysInMonth also calls.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.fn.UniformIntegerFromDate;
import com.torneno.core.type.Cast;

import java.util.Date;

public class DaysInDate extends UniformIntegerFromDate {

  public static final String FN_NAME = "daysindate";

  private static final int DAYS_IN_MONTH[] = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

  @Override
  public Integer op(Integer idate) {
    Date date = Cast.toJavaDate(idate);
    return daysInMonth(date.getMonth() + 1, date.getYear() + 1900);
  }

  public static Integer daysInMonth(Integer month, Integer year) {
    // Months outside 1 to 12 return null here, so the index below never goes out of the table.
    if (month == null || year == null || month < 1 || month > 12) {
      return null;
    }
    int dm = DAYS_IN_MONTH[(month - 1) % 12];
    if (month == 2 && IsLeapYear.isLeapYear(year)) {
      dm = 29;
    }
    return dm;
  }

}
