/*
 * Shifts an integer date by a whole number of months. op returns a null date when either argument
 * is null, and edate moves the date through a Gregorian calendar, returning null when the input
 * cannot become a Java date or the shifted result lands on an integer bound.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class EDate extends PublicSignature {

  public static final String FN_NAME = "edate";

  public EDate() {
    super(Type.DATE, Type.DATE, Type.INTEGER);
  }

  @Override
  protected Value op(boolean propogateNull[], Value[] values) {
    Integer idate = (Integer) values[0].getValue();
    Integer months = (Integer) values[1].getValue();
    if (idate == null || months == null) {
      return Type.DATE.valueOf(null);
    }
    return Type.DATE.valueOf(edate(idate, months));
  }

  public static Integer edate(Integer idate, int months) {
    // Check that date was not out of bounds
    Date date = Cast.toJavaDateNullOverflow(idate);
    if(date == null){
      return null;
    }

    Calendar cal = newGregorianCalendar();
    cal.setTime(date);
    // Calendar.add clamps the day to the last day of the target month, so 31 January plus one
    // month gives the last day of February; negative counts move backwards.
    cal.add(Calendar.MONTH, months);

    Integer result = Cast.toKDate(cal.getTimeInMillis());
    // Out-of-range results come back as the integer bounds
    return result == Integer.MAX_VALUE || result == Integer.MIN_VALUE + 1 ? null : result;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes()
  {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
