/*
 * Gives DoubleFormatter a fixed one-character prefix for the euro function and limits it to the
 * UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS environment set; the formatting itself is inherited.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.DoubleFormatter;

import java.util.Set;

@Deprecated
public class Euro extends DoubleFormatter {

  public static final String FN_NAME = "euro";
  private static final String CURRENCY = new String(new char[] { '\u20ac' });

  public Euro() {
    super();
  }

  @Override
  protected String getPrefix() {
    return CURRENCY;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
