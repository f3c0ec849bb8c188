/*
 * Gives the week of the year for a date integer. Format 1 starts weeks on Sunday and format 2 on
 * Monday. With no arguments, eval returns a 7-day interval. Otherwise Signature's evaluation
 * reaches op, which converts the date through Cast.toJavaDate and reads WEEK_OF_YEAR from a
 * GregorianCalendar.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * week of year
 */
public class WeekNumber
    extends Signature {

  /**
   * Format codes for the second argument. Sunday-start is the default.
   */
  public static final int SUN_THRU_SAT = 1;
  public static final int MON_THRU_SUN = 2;
  public static final int DEFAULT_FORMAT = SUN_THRU_SAT;

  public WeekNumber() {
    super(Type.INTEGER, Type.DATE, Type.INTEGER);
    setDefaultParameters(null, Type.INTEGER.valueOf(DEFAULT_FORMAT));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext c)
      throws ScriptException {
    if (v.length == 0) {
      // weeknumber() is shorthand for 7 days
      return Type.INTERVAL_D_S.valueOf(Double.valueOf(7));
    }

    return super.eval(evalPath, v, c);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params)
      throws ScriptException {

    Integer idate = (Integer) params[0].getValue();
    Integer format = (Integer) params[1].getValue();

    // A null date gives a null week number before the format is looked at.
    if (idate == null) { return Type.INTEGER.valueOf(null); }

    // A null format falls back to Sunday-start weeks.
    if (format == null) {
      format = Integer.valueOf(DEFAULT_FORMAT);
    }

    return Type.INTEGER.valueOf(weeknum(idate, format.intValue()));
  }

  public static Integer weeknum(Integer idate, int format) {
    return weeknum(Cast.toJavaDate(idate), format);
  }

  /**
   * Only the first day of the week changes with format, and any code other than 2 uses Sunday.
   */
  public static Integer weeknum(Date date, int format) {
    GregorianCalendar cal = newGregorianCalendar();
    cal.setTime(date);
    switch (format) {
    case MON_THRU_SUN:
      cal.setFirstDayOfWeek(GregorianCalendar.MONDAY);
      break;
    case SUN_THRU_SAT:
    default:
      cal.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
      break;
    }
    // WEEK_OF_YEAR depends on the first day of the week and on the calendar's
    // minimal-days-in-first-week setting, so a date near January 1 can fall in the last week of
    // the previous year.
    return cal.get(GregorianCalendar.WEEK_OF_YEAR);
  }

}
