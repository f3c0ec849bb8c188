/*
 * Gives the day of the year of a date by loading it into a calendar from newGregorianCalendar, so
 * 1 February yields 32; like Day, it hands ExtractDate a one-day interval and runs in every
 * evaluation environment.
 */
package com.torneno.core.expr.fn.datetime;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.ExtractDate;
import com.torneno.core.expr.portable.Type;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class DayOfYear extends ExtractDate {

  public static final String FN_NAME = "dayofyear";

  public DayOfYear() {
    super(Type.INTERVAL_D_S.valueOf(1D));
  }

  @Override
  public Integer op(Date date) {
    Calendar cal = newGregorianCalendar();
    cal.setTime(date);
    return cal.get(Calendar.DAY_OF_YEAR);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
