/*
 * Implements the calendar function that shifts a timestamp or date by a number of hours on a
 * working calendar and returns a timestamp. Either signature delegates to op. It resolves the
 * calendar named by the third argument, reads the first argument at its exact time, normalises the
 * hour count and lets the working calendar do the arithmetic.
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

public class CalAddHours extends CalendarSignatureOneParameter {
  public static final String FN_NAME = "caladdhours";
  /**
   * Message used when the first argument converts to a null Calendar. It is public, so it can be
   * reached from outside the class.
   */
  public static final String cannotAddToNullDate = "Cannot add to null date";
  
  public CalAddHours(WorkingCalendarProvider workingCalendarProvider) {
    super(workingCalendarProvider, Type.TIMESTAMP, Type.TIMESTAMP, Type.INTEGER, Type.STRING);
    
    PublicSignature dateSignature = new PublicSignature(Type.TIMESTAMP, new Type[] {Type.DATE, Type.INTEGER, Type.STRING}) {
      @Override
      protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
        return CalAddHours.this.op(params, context);
      }      
    };
    setAlternate(dateSignature);
    
    setDefaultParameters(null, null, Type.STRING.valueOf(getDefaultCalendarName()));
  }
  
  @Override
  protected Value op(Value [] params, AppianScriptContext context) throws ScriptException {
    PortableWorkingCalendar workingCalendar = context.getWorkingCalendar(params[2]);
    Calendar date = params[0].calendarDateOf(workingCalendar, Value.CalendarPosition.EXACT);
    if(date == null) {
      throw new IllegalArgumentException(cannotAddToNullDate);
    }
    // Unlike the day variant, a null hour count is treated as zero rather than rejected. The later
    // cast to long keeps Math.abs from overflowing, so Integer.MIN_VALUE becomes 2147483648 and
    // fails the 1000000 limit.
    Integer count = (Integer) params[1].getValue();
    if(count == null) {
      count = 0;
    }
    // Reject excessively large hour counts
    if(Math.abs((long) count) > 1000000){
    	throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");        
    }

    Calendar result = workingCalendar.addHours(date, count);
    return Type.TIMESTAMP.valueOf(Cast.toKTimestamp(result.getTime()));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }

}
