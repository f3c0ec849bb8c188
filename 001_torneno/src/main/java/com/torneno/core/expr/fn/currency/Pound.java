/*
 * Deprecated currency formatter that leaves the number formatting to DoubleFormatter and supplies
 * only a one-character prefix and a narrower set of evaluation environments.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.DoubleFormatter;

import java.util.Set;

/**
 * <p>Formatter for Sterling
 *
 */
@Deprecated
public class Pound extends DoubleFormatter {
  public static final String FN_NAME = "pound";
  private static final String CURRENCY = new String(new char[]{0xA3}); //pound;

  @Override
  protected String getPrefix() {
    return CURRENCY; //including L1 char for pound
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // This function is declared unsupported in the dynamic offline and portal environments.
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
