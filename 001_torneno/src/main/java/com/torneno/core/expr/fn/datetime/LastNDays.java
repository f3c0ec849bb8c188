package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * lastndays determines whether a date is within the set of previous number of days, up till today.
 *
 * <b>Parameters: </b>
 * <li> <code>before</code> specifies the date value for which to check if it lies in the
 * "last n days" range.
 * <li> <code>numdays</code> specifies the number of days range of the filter dates.
 * <b>Returns:</b> <code>true</code> if before date falls after the current date less
 * "number of days"; otherwise <code>false</code>.
 *
 * <b>Usage:</b>
 * toString(lastndays(today() -30, 6))
 * false
 *
 */

public class LastNDays extends PublicSignature {
  public static final String FN_NAME = "lastndays";

  @SuppressWarnings("deprecation")
  public LastNDays() {
    super(Type.BOOLEAN, new Type[]{ Type.DATE, Type.INTEGER });
  }

  @Override
  protected Value op( boolean[] scalar, Value[] params, AppianScriptContext ctx ) {
    Integer before = (Integer)params[0].getValue();
    Integer numdays = (Integer)params[1].getValue();

    // A null date or a null day count gives a null boolean.
    if (before == null || numdays == null )
    {
      return Type.BOOLEAN.valueOf((Integer) null);
    }

    // The window ends at the context's current date.
    int sinceDate = ctx.getCurrentDate();

    return Type.BOOLEAN.valueOf( lastndays(before, numdays, sinceDate) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  /**
   * This is true when fewer than numDays days separate before from sinceDate. With sinceDate 100
   * and numDays 6, before 95 gives a diff of 5 and true, while before 94 gives 6 and false. A date
   * after sinceDate gives a negative diff, so it is true whenever numDays is zero or more.
   */
  public static boolean lastndays(int before, int numDays, int sinceDate) {
    int diff = sinceDate - before;
    return diff < numDays;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
