/*
 * Counts working days between two dates or timestamps on a working calendar and returns an
 * integer. The start is set to the beginning of its day and the end to one minute before midnight,
 * so both end days are covered in full. The count itself comes from the calendar's
 * workingDaysInRange. One primary and three alternate signatures cover every mix of DATE and
 * TIMESTAMP, and all of them delegate to op.
 */
package com.torneno.core.expr.fn.calendar;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.CalendarSignatureOneParameter;
import com.torneno.core.expr.fn.CalendarSignatureTwoParameter;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.WorkingCalendarProvider;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

public class CalWorkDays extends CalendarSignatureTwoParameter {
  public static final String  FN_NAME                     = "calworkdays";

  // Fraction of a day up to one minute before midnight (1 - 1/1440)
  private static final double ONE_MINUTE_BEFORE_MIDNIGHT  = 0.9993055555555556;

  public CalWorkDays(WorkingCalendarProvider workingCalendarProvider)  {
    super(Type.INTEGER, Type.TIMESTAMP, Type.TIMESTAMP, Type.STRING);
    // The alternates cover DATE/DATE, DATE/TIMESTAMP and TIMESTAMP/DATE; the TIMESTAMP/TIMESTAMP
    // form is the primary signature.
    setAlternateSignatures(altSig(Type.DATE, Type.DATE), altSig(Type.DATE, Type.TIMESTAMP), altSig(Type.TIMESTAMP, Type.DATE));
    
    // The provider is not passed to the superclass here, so the default calendar name is fetched
    // through the static helper on the one-parameter base class.
    setDefaultParameters(null, null, Type.STRING.valueOf(CalendarSignatureOneParameter.getDefaultCalendarName(workingCalendarProvider)));
  }

  /**
   * Builds an alternate signature whose op drops the scalar flags and calls the outer op, so every
   * mix of argument types gets the same null checks and counting.
   */
  private PublicSignature altSig(Type first, Type second) {
    return new PublicSignature(Type.INTEGER, new Type[] { first, second, Type.STRING }) {
      @Override
      protected Value op(boolean[] scalar, Value[] value, AppianScriptContext context) throws ScriptException {
        return CalWorkDays.this.op(value, context);
      }
    };
  }
  
  /**
   * Only builds the exception; callers throw it. For side "Left" the message reads "Invalid
   * Parameter: Left Date is null".
   */
  public static UncheckedScriptException invalidDateParameterNull(String side) {
    return new UncheckedScriptException("Invalid Parameter: " + side + " Date is null");
  }
  
  public static UncheckedScriptException invalidDateRightParameterNull() {
    return invalidDateParameterNull("Right");
  }
  
  public static UncheckedScriptException invalidDateLeftParameterNull() {
    return invalidDateParameterNull("Left");
  }
  
  /**
   * Timestamps are moved to midnight by the calendar. A DATE value is turned into a Java Date and
   * placed in a new Gregorian calendar without consulting the working calendar.
   */
  private Calendar buildStartDay(PortableWorkingCalendar workingCalendar, Value value){
    if (Type.TIMESTAMP.equals(value.getType())){
      return value.calendarDateOf(workingCalendar, Value.CalendarPosition.MIDNIGHT);
    }else{
      Calendar cal =  newGregorianCalendar();
      cal.setTime(Cast.toJavaDate((Integer)value.getValue()));
      return cal;
    }
  }
  
  private Calendar buildEndDay(PortableWorkingCalendar workingCalendar, Value value){
    if (Type.TIMESTAMP.equals(value.getType())){
      return value.calendarDateOf(workingCalendar, Value.CalendarPosition.ONE_MINUTE_BEFORE_MIDNIGHT);
    }else{
      Date date = Cast.toJavaDate((Integer)value.getValue());
      // Adds 1439/1440 of a day, so a date at midnight becomes 23:59 on the same day, matching the
      // position used in the timestamp branch.
      Double kTimestamp = Cast.toKTimestamp(date) + CalWorkDays.ONE_MINUTE_BEFORE_MIDNIGHT;
      date = Cast.toJavaTimestamp(kTimestamp);
      Calendar cal = new GregorianCalendar ();
      cal.setTime(date);
      return cal;      
    }
  }
  
  @Override
  protected Value op(Value[] value, AppianScriptContext context) throws ScriptException {  
      //calculate start and end day
      PortableWorkingCalendar  workingCalendar=context.getWorkingCalendar(value[2]);
      Calendar ldate  =  buildStartDay(workingCalendar,value[0]);
      Calendar rdate  =  buildEndDay(  workingCalendar,value[1]);
      
      // Two null ends give zero days; exactly one null end raises the matching Left or Right
      // error.
      if (ldate == null && rdate == null) 
         return Type.INTEGER.valueOf(0);
      
      if (ldate == null)
        throw invalidDateLeftParameterNull();

      if (rdate == null)
        throw invalidDateRightParameterNull();

      return Type.INTEGER.valueOf(workingCalendar.workingDaysInRange(ldate,rdate));
      
  }


  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE;
  }
  
}
