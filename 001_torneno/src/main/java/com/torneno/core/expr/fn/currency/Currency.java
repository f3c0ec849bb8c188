package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.DoubleFormatter;

import java.util.Set;

/**
 * Formats a number with the generic currency sign, which takes the locale's own currency symbol.
 */
public class Currency extends DoubleFormatter {

  public static final String FN_NAME = "currency";
  // The universal currency symbol which automatically adopts to the default currency symbol and
  // behavior for the particular locale with which it is used.
  private static final String ABSTRACT_CURRENCY = new String(new char[] { '\u00a4' });

  /**
   * The quoted form is the prefix. The unquoted sign is returned as the abstract prefix.
   */
  private static final String CURRENCY = "'" + ABSTRACT_CURRENCY + "'";

  public Currency() {
    super();
  }

  @Override
  protected String getPrefix() {
    return CURRENCY;
  }

  @Override
  protected String getAbstractPrefix() {
    return ABSTRACT_CURRENCY;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
  }
}
