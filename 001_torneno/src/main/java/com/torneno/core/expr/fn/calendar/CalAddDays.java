/*
 * Implements the calendar function that moves a timestamp or date forward or back by a whole
 * number of days on a named working calendar, and returns a timestamp. Both signatures lead into
 * op. It resolves the calendar from the third argument, converts the first argument to a Calendar
 * at its exact position, checks the count, and hands the arithmetic to the working calendar.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Set;

public class CalAddDays extends CalendarSignatureOneParameter {
  public static final String FN_NAME = "caladddays";
  
  public CalAddDays(WorkingCalendarProvider workingCalendarProvider) {
    super(workingCalendarProvider, Type.TIMESTAMP, Type.TIMESTAMP, Type.INTEGER, Type.STRING);
    
    // The DATE-first alternate ignores its scalar flags and passes the same three values to the
    // outer op, so dates and timestamps share one code path.
    PublicSignature dateSignature = new PublicSignature(Type.TIMESTAMP, new Type[] {Type.DATE, Type.INTEGER, Type.STRING}) {
      @Override
      protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
        return CalAddDays.this.op(params, context);
      }      
    };
    setAlternate(dateSignature);
    
    // Only the calendar argument gets a default, the provider's default calendar name, so callers
    // may leave it out.
    setDefaultParameters(null, null, Type.STRING.valueOf(getDefaultCalendarName()));
  }
  
  @Override
  protected Value op(Value [] params, AppianScriptContext context) throws ScriptException {
    PortableWorkingCalendar workingCalendar = context.getWorkingCalendar(params[2]);
    Calendar date = params[0].calendarDateOf(workingCalendar, Value.CalendarPosition.EXACT);
    if(date == null) {
      throw new IllegalArgumentException("Cannot add to null date");
    }
    // A null count is an error here. The count is widened to long before Math.abs below, so
    // Integer.MIN_VALUE becomes 2147483648 and is rejected instead of staying negative.
    Integer count = (Integer) params[1].getValue();
    if(count == null) {
      throw new IllegalArgumentException("Cannot add null value");
    }
    // Reject excessively large day counts
    if(Math.abs(count.longValue()) > 1000000){
    	throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");        
    }
    Calendar result = workingCalendar.addDays(date, count);
    return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(result.getTime()));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }

}
