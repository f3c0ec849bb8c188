package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;

/**
 * Moves a date forward or back by a number of workdays, which are Monday to Friday and not in the
 * holiday list.
 */
public class WorkDay
    extends Signature {

  public WorkDay() {
    super(
        Type.DATE,
        new Type[] {
            Type.DATE, Type.INTEGER, Type.LIST_OF_DATE
          }, // date, days advance/subtract, holiday kDates
        new boolean[] { false, false, true }); // holidays param is varargs
    setDefaultParameters(null, null, Type.LIST_OF_DATE.valueOf(null));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {

    // A null number of days gives a null date.
    if (params[1].isNull()) { return Type.DATE.valueOf(null); }

    Integer days = (Integer) params[1].getValue();

    Integer idate;
    if (params[0].isNull()) {
      idate = Integer.MIN_VALUE;
    } else {
      idate = (Integer) params[0].getValue();
    }

    // A null holiday list is treated as having no holidays.
    Integer[] holidays = (Integer[]) params[2].getValue();
    if (holidays == null) {
      holidays = new Integer[0];
    }

    return Type.DATE.valueOf(workday(idate.intValue(), days.intValue(), holidays));
  }

  public static Integer workday(int idate, int advance, Integer[] holidays) {

    // Caps both the requested advance and the total number of loop iterations at one million.
    final int maxLoops = 1000000;

    if (advance == Integer.MIN_VALUE) { return null; }

    if (Math.abs(advance) > maxLoops) { throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits."); }

    // A non-workday start uses up one step of a positive advance. For example, Saturday with
    // advance 1 becomes advance 0 and then rolls to Monday. A negative advance is kept: Saturday
    // with advance -1 steps back to Friday.
    if (!isworkday(idate, holidays)) {
      if (advance > 0) {
        advance--;
      }
    }

    int limit = 0;
    // For a non-negative advance, first move forward to the nearest workday. An advance of 0
    // returns that day.
    if (advance >= 0) {
      while (!isworkday(idate, holidays)) {
        idate++;
        if (++limit > maxLoops) { throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits."); }
      }
    }

    if (advance == 0) { return Integer.valueOf(idate); }

    // Only workdays count down the advance. For example, Friday with advance 1 gives Monday when
    // there are no holidays.
    if (advance > 0) {
      while (advance > 0) {
        idate++;
        if (isworkday(idate, holidays)) { advance--; }
        if (++limit > maxLoops) { throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits."); }
      }
      return Integer.valueOf(idate);
    }

    while (advance < 0) {
      idate--;
      if (isworkday(idate, holidays)) { advance++; }
      if (++limit > maxLoops) { throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits."); }
    }
    return Integer.valueOf(idate);
  }

  static boolean isworkday(Calendar cal, Integer[] holidays) {
    return isworkday(Cast.toKDate(cal.getTime()), holidays);
  }

  public static boolean isworkday(int idate, Integer[] holidays) {
    // check holidays
    for (Integer holiday : holidays) {
      if (holiday == null) {
        // skip it
      } else {
        if (idate == holiday.intValue()) { return false; }
      }
    }
    // null return true so a null date works like a regular date with an added normal day
    if (idate == Constants.INTEGER_NULL_OBJECT.intValue()) { return true; }
    int dow = Weekday.weekday(idate, Weekday.MON_0_THRU_SUN_6);
    // With Monday numbered 0, values 0 to 4 are Monday to Friday.
    return (dow < 5); // 6 (Sunday) and 5 (Saturday) are not workdays
  }
}
