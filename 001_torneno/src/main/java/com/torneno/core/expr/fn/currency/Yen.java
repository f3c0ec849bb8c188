/*
 * Deprecated currency formatter that leaves the number formatting to DoubleFormatter and supplies
 * only a one-character prefix and a narrower set of evaluation environments.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.DoubleFormatter;

import java.util.Set;

/**
 * Formatter for yen
 *
 */
@Deprecated
public class Yen extends DoubleFormatter {
  public static final String FN_NAME = "yen";
  private static final String CURRENCY = new String(new char[]{0xA5}); //yen

  @Override
  protected String getPrefix() {
    return CURRENCY;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // This function is declared unsupported in the dynamic offline and portal environments.
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
