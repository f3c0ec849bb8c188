/*
 * Computes the week of the year for a date, for the function "weeknum". The second argument
 * chooses the first day of the week: 1 (the default) for Sunday, 2 for Monday. Evaluation goes
 * through PublicSignature into op, which converts the integer date with Cast.toJavaDate and reads
 * Calendar.WEEK_OF_YEAR from a Gregorian calendar.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

public class WeekNumber extends PublicSignature
{
  public static final String FN_NAME="weeknum";

  public static final int SUN_THRU_SAT=1;
  public static final int MON_THRU_SUN=2;
  public static final int DEFAULT_FORMAT=SUN_THRU_SAT;

  public WeekNumber()
  {
    super(Type.INTEGER, new Type[] {
            Type.DATE,
            Type.INTEGER});
    setDefaultParameters(null, Type.INTEGER.valueOf(DEFAULT_FORMAT));
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
    throws ScriptException
  {
    // Called with no arguments, the function returns a day-second interval of 7.0 instead of a
    // week number.
    if( value.length==0 )
      return Type.INTERVAL_D_S.valueOf(7.0);
    return super.eval(evalPath,value,context);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) throws ScriptException
  {
    Integer idate = (Integer) params[0].getValue();
    Integer format = (Integer) params[1].getValue();
    
    // A null date yields null, and a null format falls back to Sunday-first weeks.
    if( idate == null )
      return Type.INTEGER.valueOf((Integer) null);

    if( format == null )
      format = DEFAULT_FORMAT;
    
    return Type.INTEGER.valueOf(weeknum(idate,format.intValue()));
  }

  public static Integer weeknum( Integer idate, int format )
  {
    return weeknum(Cast.toJavaDate(idate),format);
  }

  public static Integer weeknum( java.util.Date date, int format )
  {
    GregorianCalendar cal = newGregorianCalendar();
    cal.setTime(date);
    // Any format other than 2 falls through to Sunday, so format 3 also gives Sunday-first weeks.
    // WEEK_OF_YEAR also depends on the calendar's minimal days in the first week, which this
    // method leaves as newGregorianCalendar sets it.
    switch (format) {
    case MON_THRU_SUN:
      cal.setFirstDayOfWeek(Calendar.MONDAY);
      break;
    case SUN_THRU_SAT:
    default:
      cal.setFirstDayOfWeek(Calendar.SUNDAY);
      break;
    }
    return cal.get(Calendar.WEEK_OF_YEAR);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }


}
