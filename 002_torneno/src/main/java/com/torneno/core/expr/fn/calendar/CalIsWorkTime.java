/*
 * Answers whether a date or timestamp falls within working time of a working calendar. eval routes
 * by argument type: all-date arguments go to a uniform function over dates, and other arguments
 * with no trailing string go to one over timestamps. The rest go through the registered signatures
 * to op. The uniform routes use the default calendar name, while op takes the calendar from the
 * second argument; all routes end in isWorkTime.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.process.calendar.WorkingCalendar;

import java.util.Calendar;

public class CalIsWorkTime extends CalendarSignatureOneParameter {
  public CalIsWorkTime() {
    super(Type.BOOLEAN, Type.TIMESTAMP, Type.STRING);
    Signature dateSignature = new Signature(Type.BOOLEAN, new Type[] { Type.DATE, Type.STRING }) {
      @Override
      protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
        return CalIsWorkTime.this.op(params, context);
      }
    };
    setAlternate(dateSignature);
    setDefaultParameters(null, Type.STRING.valueOf(getDefaultCalendarName()));
  }

  /**
   * Date route: Integer.MIN_VALUE returns BOOLEAN_FALSE without looking up a calendar; every other
   * value, null included, goes to isWorkTime with the default calendar.
   */
  private UniformFunction<Integer, Integer> calIsWorkTimeDateUniform = new UniformFunction<Integer, Integer>(true, Type.DATE, Type.LIST_OF_DATE, Type.BOOLEAN,
      Type.LIST_OF_BOOLEAN, BOOLEAN_FALSE) {
    @Override
    public Integer op(Integer value, AppianScriptContext context) throws ScriptException {
      if (value != null && value == Integer.MIN_VALUE) {
        return BOOLEAN_FALSE;
      }
      return CalIsWorkTime.isWorkTime(Type.DATE.valueOf(value), Type.STRING.valueOf(CalendarSignatureOneParameter.getDefaultCalendarName()), context);
    }
  };

  /**
   * Timestamp route: NaN returns BOOLEAN_FALSE directly; other values are checked against the
   * default calendar, never one named in the arguments.
   */
  private UniformFunction<Double, Integer> calIsWorkTimeTimestampUniform = new UniformFunction<Double, Integer>(true, Type.TIMESTAMP, Type.LIST_OF_TIMESTAMP,
      Type.BOOLEAN, Type.LIST_OF_BOOLEAN, BOOLEAN_FALSE) {
    @Override
    public Integer op(Double value, AppianScriptContext context) throws ScriptException {
      if (value != null && Double.isNaN(value)) {
        return BOOLEAN_FALSE;
      }
      return CalIsWorkTime.isWorkTime(Type.TIMESTAMP.valueOf(value), Type.STRING.valueOf(CalendarSignatureOneParameter.getDefaultCalendarName()), context);
    }
  };

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // With no arguments the loop never clears isDates, so an empty array goes to the date uniform
    // and never reaches the last-argument lookup below.
    boolean isDates = true;

    for (int i = 0; i < value.length; i++) {
      Value item = value[i];
      if (!item.getType().equals(Type.DATE) && !item.getType().equals(Type.LIST_OF_DATE)) {
        isDates = false;
        break;
      }
    }

    if (isDates) {
      return calIsWorkTimeDateUniform.eval(null, value, context);
    } else {
      // Without a calendar name as last argument, use the default calendar over the timestamps
      Value lastValue = value[value.length - 1];
      Type lastType = lastValue.getType();
      if (!lastType.equals(Type.STRING) && !lastType.equals(Type.LIST_OF_STRING)) {
        return calIsWorkTimeTimestampUniform.eval(null, value, context);
      } else {
        // A trailing string is taken as the calendar name; check is given 2 for both of its bounds
        // before the inherited eval runs the registered signatures.
        check(value, 2, 2);
        return super.eval(evalPath, value, context);
      }
    }
  }

  private static Integer isWorkTime(Value dateValue, Value calendar, AppianScriptContext context) {
    WorkingCalendar workingCalendar = context.getWorkingCalendar(calendar);
    // Converts with the EXACT position, where CalIsWorkDay uses MIDNIGHT; a value that converts to
    // no date yields null rather than BOOLEAN_FALSE.
    Calendar date = dateValue.calendarDateOf(workingCalendar, Value.CalendarPosition.EXACT);
    if (date == null) {
      return null;
    }
    return (workingCalendar.isWorkTime(date) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
  }

  @Override
  protected Value op(Value[] params, AppianScriptContext context) throws ScriptException {
    return Type.BOOLEAN.valueOf(isWorkTime(params[0], params[1], context));
  }
}
