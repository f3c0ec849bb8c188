/*
 * Adds a count of hours to a timestamp or date under a working calendar named by the third
 * argument or defaulted to the default calendar name. The constructor registers a DATE alternate
 * that forwards to the same op. That op converts the first argument at its exact position, caps
 * the count at one million either way, and returns a timestamp.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;

import java.util.Calendar;

public class CalAddHours extends CalendarSignatureOneParameter {
  /**
   * Message thrown when the first argument converts to no calendar date.
   */
  public static final String   cannotAddToNullDate = "Cannot add to null date";

  public CalAddHours() {
    super(Type.TIMESTAMP, Type.TIMESTAMP, Type.INTEGER, Type.STRING);
    Signature dateSignature = new Signature(Type.TIMESTAMP, new Type[] { Type.DATE, Type.INTEGER, Type.STRING }) {
      @Override
      protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
        return CalAddHours.this.op(params, context);
      }
    };
    setAlternate(dateSignature);
    setDefaultParameters(null, null, Type.STRING.valueOf(getDefaultCalendarName()));
  }

  @Override
  protected Value op(Value[] params, AppianScriptContext context) throws ScriptException {
    WorkingCalendar workingCalendar = context.getWorkingCalendar(params[2]);
    Calendar date = params[0].calendarDateOf(workingCalendar, Value.CalendarPosition.EXACT);
    if (date == null) {
      throw new IllegalArgumentException(cannotAddToNullDate);
    }

    Integer count = (Integer) params[1].getValue();
    // Unlike CalAddDays, a null hour count is treated as 0 rather than rejected, so the converted
    // date goes through addHours with 0.
    if (count == null) {
      count = 0;
    }
    if (Math.abs(count) > 1000000) {
      throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
    }
    Calendar result = workingCalendar.addHours(date, count);
    return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(result.getTime()));
  }
}
