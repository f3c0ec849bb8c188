/*
 * Extracts the day of the month, 1 to 31, from a date through Date.getDate; the parent ExtractDate
 * is given a one-day interval, and every evaluation environment is supported.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.ExtractDate;
import com.torneno.core.expr.portable.Type;

import java.util.Date;
import java.util.Set;

public class Day extends ExtractDate {

  public static final String FN_NAME = "day";

  public Day() {
    super(Type.INTERVAL_D_S.valueOf(1D));
  }

  @Override
  public Integer op(Date date) {
    return date.getDate();
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
