/*
 * Extracts the calendar year from a date, and passes a 12-month interval to the ExtractDate base.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.ExtractDate;
import com.torneno.core.expr.portable.Type;

import java.util.Date;

public class Year
    extends ExtractDate
    implements Constants {

  public Year() {
    super(Type.INTERVAL_Y_M.valueOf(Integer.valueOf(12)));
  }

  @Override
  public Integer op(Date date) {
    if (date == null) { return null; }
    // Date.getYear counts from 1900 in the default time zone, so 124 becomes 2024.
    return Integer.valueOf(date.getYear() + 1900);
  }
}
