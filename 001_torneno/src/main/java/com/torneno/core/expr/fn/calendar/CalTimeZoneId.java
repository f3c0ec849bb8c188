package com.torneno.core.expr.fn.calendar;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.PublicUniformFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.structure.StructureType;

/**
 * Maps calendar names to their time zone ids, with list input mapped element by element.
 */
public class CalTimeZoneId extends PublicUniformFunction<String, String> {
  public static final String FN_NAME = "caltimezoneid";
  
  public CalTimeZoneId() {
    super(false, Type.STRING, Type.LIST_OF_STRING, Type.STRING, Type.STRING);
  }
  
  @Override
  public Value eval(EvalPath evalPath, Value [] value, AppianScriptContext context) throws ScriptException {
    // With no arguments, this returns the default calendar's time zone instead of taking the
    // per-element path.
    if(value.length==0) {
      WorkingCalendarProvider workingCalendarProvider = context.getExpressionEnvironment().getCalendarProvider();
      PortableWorkingCalendar cal = context.getWorkingCalendar(CalendarSignatureOneParameter.getDefaultCalendarName(workingCalendarProvider));
      return Type.STRING.valueOf(cal.getTimeZoneId());
    }
    return super.eval(evalPath, value, context);
   }

  @Override
  public String op(String calendarName, AppianScriptContext context) throws ScriptException {
    PortableWorkingCalendar cal = context.getWorkingCalendar(calendarName);
    return cal.getTimeZoneId();
  }
  
  @Override
  public Structure analyze(StructureBindings bindings, String [] keywords, Structure ... body) throws ScriptException{
    // This must agree with eval: no arguments means a single string result.
    if(body.length==0){
      return new StructureType(Type.STRING); 
    } else {
      return super.analyze(bindings, keywords, body);
     }
   }
}
