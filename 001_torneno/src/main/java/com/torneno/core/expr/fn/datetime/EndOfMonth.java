package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * EndOfMonth determines the last day of the month supplied a date.
 *
 * <b>Parameters: </b>
 * <li> <code>idate</code> specifies the date value for which to calculate the Month end.
 * <li> <code>months</code> specifies the numbers of the Months to be added.
 * <b>Returns:</b> The Date that represents the End Of the Month.
 *
 * <b>Usage:</b>
 * eomonth(euro("04/03/2013"), 1)
 * Last day of April
 * <b>Returns:</b>
 * 04/30/2013
 *
 */

public class EndOfMonth extends PublicSignature {

  public static final String FN_NAME = "eomonth";

  public EndOfMonth() {
    super(Type.DATE, new Type[] { Type.DATE, Type.INTEGER });
  }

  /**
   * A null date or a null month count gives a null date, not an error.
   */
  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Integer idate = (Integer) params[0].getValue();
    Integer months = (Integer) params[1].getValue();

    if (idate == null || months == null)
    {
      return Type.DATE.valueOf((Integer) null);
    }

    return Type.DATE.valueOf( eomonth(idate, months));
  }

  /**
   *  This method handles suppression of overflow exceptions.
   */
  public static Integer eomonth(Integer idate, int months) {
    // A date that cannot be converted gives null here instead of an exception.
    Date date = Cast.toJavaDateNullOverflow(idate);
    if ( date == null ) return null;

    Calendar cal = newGregorianCalendar();
    cal.setTime(date);
    // Months are added before the day moves to the month's last day. In the other order, Feb 10
    // 2013 plus one month would become Feb 28, then Mar 28, instead of Mar 31.
    cal.add(Calendar.MONTH, months);
    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    Integer result =  Cast.toKDate(cal.getTimeInMillis());
    // A result equal to either of these sentinel values comes back as null instead of a date.
    if (result != Integer.MAX_VALUE && result != 0xFFFFFFFF80000001L )
    {
      return result;
    }
    return null;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
