/*
 * Formats a double through DoubleFormatter with the Unicode cent sign as postfix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Cent extends DoubleFormatter {
  private static final String CURRENCY = new String(new char[] { '\u00A2' });
  
  @Override
  protected String getPostfix() {
    return CURRENCY;
  }
}
