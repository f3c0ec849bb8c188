/*
 * Reports how many days a month of a given year has, taking the month and then the year as
 * integers and delegating to DaysInDate.daysInMonth.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class DaysInMonth extends PublicSignature {

  public static final String FN_NAME = "daysinmonth";

  public DaysInMonth() {
    super(Type.INTEGER, true, Type.INTEGER, Type.INTEGER);
  }

  @Override
  protected Value op(boolean propogateNull[], Value[] values) {
    Integer month = (Integer) values[0].getValue();
    Integer year = (Integer) values[1].getValue();
    if (month == null || year == null) {
      return Type.INTEGER.valueOf(null);
    }
    // A month outside 1 to 12, such as 13, also comes back as a null integer because daysInMonth
    // returns null for it.
    return Type.INTEGER.valueOf(DaysInDate.daysInMonth(month, year));
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
