/*
 * Returns the time zone id of a working calendar. With no arguments, eval reads the default
 * calendar's id and analyze reports a STRING structure to match it. Otherwise both defer to
 * UniformFunction, whose op maps one calendar name to that calendar's time zone id.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;

public class CalTimeZoneId extends UniformFunction<String, String> implements Constants {
  public CalTimeZoneId() {
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.STRING, Type.STRING);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    if (value.length == 0) {
      WorkingCalendar cal = context.getWorkingCalendar(CalendarSignatureOneParameter.getDefaultCalendarName());
      return Type.STRING.valueOf(cal.getTimeZoneId());
    } else {
      return super.eval(evalPath, value, context);
    }
  }

  @Override
  public String op(String calendarName, AppianScriptContext context) throws ScriptException {
    // op does no check on the name itself; any unknown or null name is left to the context's
    // getWorkingCalendar to resolve.
    WorkingCalendar cal = context.getWorkingCalendar(calendarName);
    return cal.getTimeZoneId();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    if (body.length == 0) {
      return new StructureType(Type.STRING);
    }
    return super.analyze(bindings, keywords, body);
  }
}
