package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformBooleanFromInteger;

import java.util.Set;

/**
 * Whether a year is a leap year in the Gregorian calendar, for example isleapyear(2000) is true and
 * isleapyear(1900) is false.
 */
public class IsLeapYear extends UniformBooleanFromInteger {

  public static final String FN_NAME = "isleapyear";

  @Override
  public Integer op(Integer year) {
    return isLeapYear(year) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE;
  }

  /**
   * Every fourth year is a leap year, except a century year that 400 does not divide.
   */
  public static boolean isLeapYear(int year) {
    return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
