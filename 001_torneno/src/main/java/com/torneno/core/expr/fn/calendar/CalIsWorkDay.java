/*
 * Implements the working-day test for dates and timestamps, giving true or false for each value
 * against a working calendar. eval inspects the arguments first. Input made only of dates, and
 * input whose last argument is not a string, goes through element-wise uniform functions that use
 * the default calendar. Input ending in a calendar name must have exactly two arguments and goes
 * to the inherited evaluation, which reaches op. Both routes end in isWorkDay, which resolves the
 * calendar, moves the date to midnight and asks the calendar whether that day is a working day.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.fn.UniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;

import java.util.Calendar;
import java.util.Set;

public class CalIsWorkDay extends CalendarSignatureOneParameter {
  public static final String FN_NAME = "calisworkday";
  
  public CalIsWorkDay(WorkingCalendarProvider workingCalendarProvider) {
    super(workingCalendarProvider, Type.BOOLEAN, Type.TIMESTAMP, Type.STRING);
        
    PublicSignature dateSignature = new PublicSignature(Type.BOOLEAN, new Type[] {Type.DATE, Type.STRING}) {
      @Override
      protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
        return CalIsWorkDay.this.op(params, context);
      }      
    };
    setAlternate(dateSignature);
    
    setDefaultParameters(null, Type.STRING.valueOf(getDefaultCalendarName()));
  }
  
  
  //NULL => false.  
  private UniformFunction<Integer,Integer> calIsWorkDayDateUniform = new UniformFunction<Integer,Integer> (true, Type.DATE, Type.LIST_OF_DATE, Type.BOOLEAN, Type.LIST_OF_BOOLEAN,Constants.BOOLEAN_FALSE) {
    @Override
    public Integer op(Integer value, AppianScriptContext context) throws ScriptException {
      // Integer.MIN_VALUE returns false without consulting the calendar. Every other element, null
      // included, goes to isWorkDay with the default calendar name, because this path has no
      // calendar argument.
      if (value != null && value == Integer.MIN_VALUE)
        return Constants.BOOLEAN_FALSE;
      return isWorkDay(Type.DATE.valueOf(value), Type.STRING.valueOf(getDefaultCalendarName()), context);
    }
  };
  
  //NaN => false.  
  private UniformFunction<Double,Integer> calIsWorkDayTimestampUniform = new UniformFunction<Double,Integer> (true, Type.TIMESTAMP, Type.LIST_OF_TIMESTAMP, Type.BOOLEAN, Type.LIST_OF_BOOLEAN,Constants.BOOLEAN_FALSE) {
    @Override
    public Integer op(Double value, AppianScriptContext context) throws ScriptException {
      // A NaN timestamp yields false directly. Other elements use the default calendar, because
      // this route is taken only when the last argument is not a calendar string.
      if (value != null && Double.isNaN(value))
        return Constants.BOOLEAN_FALSE;
      return isWorkDay(Type.TIMESTAMP.valueOf(value), Type.STRING.valueOf(getDefaultCalendarName()), context);
    }
  };
    

  @Override
  public Value eval(EvalPath evalPath, Value [] value, AppianScriptContext context) throws ScriptException {
    // An empty argument array leaves isDates true, so it goes to the date uniform and never
    // reaches the value.length - 1 index below.
    boolean isDates = true;
    for (int i = 0; i < value.length; ++i)
    {
       Value item = value[i];
       if ( !item.getType().equals(Type.DATE) && !item.getType().equals(Type.LIST_OF_DATE) )
       {
          isDates = false;
          break;
       }
    }
    
    if (isDates) {
        return calIsWorkDayDateUniform.eval(null, value, context);
    }else {
        Value lastValue = value[value.length - 1];        
        Type lastType = lastValue.getType();        
        if (!(lastType.equals(Type.STRING) || lastType.equals(Type.LIST_OF_STRING))){
           return calIsWorkDayTimestampUniform.eval(null, value, context);
        }else{
           // Limits the argument count to two for the value-plus-calendar form before the
           // inherited, signature-matched evaluation runs.
           check(value, 2, 2);
           return super.eval(evalPath, value, context);
        }
    }
  }

  
  private static Integer isWorkDay (Value dateValue, Value calendar, AppianScriptContext context) {
     PortableWorkingCalendar workingCalendar = context.getWorkingCalendar(calendar);
     Calendar date = dateValue.calendarDateOf(workingCalendar, Value.CalendarPosition.MIDNIGHT);
     // A null Calendar from the conversion is returned as null instead of a boolean.
     if( date == null) return null;
     return workingCalendar.isWorkingDay(date) ? Constants.BOOLEAN_TRUE:Constants.BOOLEAN_FALSE;
  }
  
  @Override
  protected Value op(Value [] params, AppianScriptContext context) throws ScriptException {
     return Type.BOOLEAN.valueOf(isWorkDay(params[0],params[1],context));
  }


  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE;
  }
}
