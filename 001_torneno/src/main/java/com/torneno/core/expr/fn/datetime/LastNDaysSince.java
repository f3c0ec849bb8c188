package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * lastndayssince determines whether a date is within the set of previous number of days,
 * based on the third date value.
 *
 * <b>Parameters: </b>
 * <li> <code>before</code> specifies the date value for which to check if it lies in the days range.
 * <li> <code>numdays</code> specifies the number of days used to calculate the range.
 * <li> <code>sincedate</code> specifies the date from which the range should be calculated.
 * <b>Returns:</b> <code>true</code> if before date falls after the since date less
 * "number of days"; otherwise <code>false</code>.
 *
 * <b>Usage:</b>
 * toString(lastndayssince(today() -30, 6, today()))
 * false
 *
 */

public class LastNDaysSince extends PublicSignature {
  public static final String FN_NAME = "lastndayssince";

  @SuppressWarnings("deprecation")
  public LastNDaysSince() {
    super(Type.BOOLEAN, new Type[]{ Type.DATE, Type.INTEGER, Type.DATE });
  }

  @Override
  protected Value op( boolean[] scalar, Value[] params, AppianScriptContext ctx ) {
    Integer before = (Integer)params[0].getValue();
    Integer numdays = (Integer)params[1].getValue();
    Integer sincedate = (Integer)params[2].getValue();

    // A null in any argument gives a null boolean.
    if (before == null || numdays == null || sincedate == null )
    {
      return Type.BOOLEAN.valueOf((Integer) null);
    }

    // This is the same test as LastNDays, but the caller supplies the since date in place of the
    // current date.
    return Type.BOOLEAN.valueOf( lastndays(before, numdays, sincedate) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  /**
   * diff counts whole days back from sinceDate. For example, sinceDate 100, before 70 and numDays
   * 6 give a diff of 30, so the result is false. A zero or negative numDays is false for every
   * date up to sinceDate.
   */
  public static boolean lastndays(int before, int numDays, int sinceDate) {
    int diff = sinceDate - before;
    return diff < numDays;
  }

}
