/*
 * Counts the working days between two dates, in a named working calendar, and returns the count as
 * an integer. Every signature calls op, which resolves the calendar and turns each argument into a
 * java.util.Calendar. The start is built at midnight and the end at one minute before midnight, so
 * the range reaches into the last day. When only one side is null, op throws one of the exceptions
 * built by the shared static helpers, which CalWorkHours also uses.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.CalendarSignatureTwoParameter;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalWorkDays extends CalendarSignatureTwoParameter {

  public CalWorkDays() {
    super(Type.INTEGER, Type.TIMESTAMP, Type.TIMESTAMP, Type.STRING);

    // These alternates cover every other mix of DATE and TIMESTAMP for the two date arguments.
    setAlternateSignatures(
      altSig(Type.DATE, Type.DATE),
      altSig(Type.DATE, Type.TIMESTAMP),
      altSig(Type.TIMESTAMP, Type.DATE));

    // Only the calendar name gets a default value, the name of the default calendar.
    setDefaultParameters(null, null, Type.STRING.valueOf(CalendarSignatureOneParameter.getDefaultCalendarName()));
  }

  private Signature altSig(Type a, Type b) {
    // Each alternate forwards its arguments straight to op, so all four type combinations share
    // the same conversion and null checks.
    return new Signature(Type.INTEGER, new Type[]{a, b, Type.STRING}) {
      protected Value op(boolean[] scalar, Value[] value, AppianScriptContext asc) throws ScriptException {
        return CalWorkDays.this.op(value, asc);
      }
    };
  }

  /**
   * Returns the exception rather than throwing it, so callers must throw it themselves. For "Left"
   * the message is "Invalid Parameter: Left Date is null".
   */
  public static UncheckedScriptException invalidDateParameterNull(String leftOrRight) {
    return new UncheckedScriptException("Invalid Parameter: " + leftOrRight + " Date is null");
  }
  public static UncheckedScriptException invalidDateRightParameterNull() {
     return invalidDateParameterNull("Right");
  }
  public static UncheckedScriptException invalidDateLeftParameterNull() {
    return invalidDateParameterNull("Left");
  }

  private Calendar buildStartDay(WorkingCalendar calendar, Value value) {
    // Only the timestamp branch can yield null. The date branch always returns a new calendar
    // built from the integer date value.
    if (Type.TIMESTAMP.equals(value.getType())) {
      return value.calendarDateOf(calendar, Value.CalendarPosition.MIDNIGHT);
    } else {
      Calendar cal = newGregorianCalendar();
      cal.setTime(Cast.toJavaDate((Integer) value.getValue()));
      return cal;
    }
  }

  // Fraction of a day corresponding to 23:59
  private static final double ONE_MINUTE_BEFORE_MIDNIGHT = 0.9993055555555556;

  private Calendar buildEndDay(WorkingCalendar calendar, Value value) {
    if (Type.TIMESTAMP.equals(value.getType())) {
      return value.calendarDateOf(calendar, Value.CalendarPosition.ONE_MINUTE_BEFORE_MIDNIGHT);
    } else {
      Date date = Cast.toJavaDate((Integer) value.getValue());
      // Adds 1439/1440 of a day, so a date whose k-timestamp is N becomes N + 0.99930..., which is
      // 23:59 of that same day.
      double kTimestamp = Cast.toKTimestamp(date) + ONE_MINUTE_BEFORE_MIDNIGHT;
      date = Cast.toJavaTimestamp(kTimestamp);
      Calendar cal = newGregorianCalendar();
      cal.setTime(date);
      return cal;
    }
  }

  @Override
  protected Value op(Value[] in, AppianScriptContext asc) throws ScriptException {
    WorkingCalendar calendar = asc.getWorkingCalendar(in[2]);
    Calendar ldate = buildStartDay(calendar, in[0]);
    Calendar rdate = buildEndDay(calendar, in[1]);
    // Null calendars come only from timestamp arguments. If both sides are null the result is 0
    // instead of an error.
    if (ldate == null && rdate == null) {
      return Type.INTEGER.valueOf((int) 0);
    }
    if (ldate == null) {
      throw invalidDateLeftParameterNull();
    }
    if (rdate == null) {
      throw invalidDateRightParameterNull();
    }
    return Type.INTEGER.valueOf(calendar.workingDaysInRange(ldate, rdate));
  }
}
