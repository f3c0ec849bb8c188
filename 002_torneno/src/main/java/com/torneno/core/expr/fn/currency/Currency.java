/*
 * Formats a double with the generic currency sign: getPrefix returns it wrapped in single quotes,
 * and getAbstractPrefix returns the bare sign.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Currency extends DoubleFormatter {
  private static final String ABSTRACT_CURRENCY = new String(new char[] { '\u00A4' });

  private static final String CURRENCY = "'" + ABSTRACT_CURRENCY + "'";
  
  @Override
  protected String getPrefix() {
    return CURRENCY;
  }

  @Override
  protected String getAbstractPrefix() {
    return ABSTRACT_CURRENCY;
  }
}
