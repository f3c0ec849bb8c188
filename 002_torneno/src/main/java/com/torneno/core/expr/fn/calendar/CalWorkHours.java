/*
 * Counts the working hours between two dates or timestamps in a named working calendar and returns
 * the count as an integer. It mirrors CalWorkDays, but timestamps keep their exact time instead of
 * being moved to midnight or 23:59. It reuses CalWorkDays' exception helpers for a single null
 * side.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.CalendarSignatureTwoParameter;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.type.Cast;

import java.util.Calendar;

public class CalWorkHours extends CalendarSignatureTwoParameter {

  public CalWorkHours(WorkingCalendarProvider workingCalendarProvider) {
    super(Type.INTEGER, Type.TIMESTAMP, Type.TIMESTAMP, Type.STRING);

    setAlternateSignatures(
      altSig(Type.DATE, Type.DATE),
      altSig(Type.DATE, Type.TIMESTAMP),
      altSig(Type.TIMESTAMP, Type.DATE));

    // The default calendar name comes from the injected provider, so it depends on the provider
    // passed to the constructor.
    setDefaultParameters(null, null, Type.STRING.valueOf(CalendarSignatureOneParameter.getDefaultCalendarName(workingCalendarProvider)));
  }

  private PublicSignature altSig(Type a, Type b) {
    return new PublicSignature(Type.INTEGER, new Type[]{a, b, Type.STRING}) {
      protected Value op(boolean[] scalar, Value[] value, AppianScriptContext asc) throws ScriptException {
        return CalWorkHours.this.op(value, asc);
      }
    };
  }

  private Calendar buildCalendar(Value val, PortableWorkingCalendar calendar) {
    if (Type.TIMESTAMP.equals(val.getType())) {
      // EXACT keeps the time of day, because hours inside the first and last day count here. DATE
      // values take the date branch with no time adjustment.
      return val.calendarDateOf(calendar, Value.CalendarPosition.EXACT);
    } else {
      Calendar cal = newGregorianCalendar();
      cal.setTime(Cast.toJavaDate((Integer) val.getValue()));
      return cal;
    }
  }


  @Override
  protected Value op(Value[] in, AppianScriptContext asc) throws ScriptException {
    PortableWorkingCalendar calendar = asc.getWorkingCalendar(in[2]);
    Calendar ldate = buildCalendar(in[0], calendar);
    Calendar rdate = buildCalendar(in[1], calendar);
    // If both sides are null the result is 0. If only one side is null, op throws.
    if (ldate == null && rdate == null) {
      return Type.INTEGER.valueOf(0);
    }
    if (ldate == null) {
    	throw CalWorkDays.invalidDateLeftParameterNull();
    }
    if (rdate == null) {
    	throw CalWorkDays.invalidDateRightParameterNull();
    }
    return Type.INTEGER.valueOf(calendar.workingHoursInRange(ldate, rdate));
  }
}
