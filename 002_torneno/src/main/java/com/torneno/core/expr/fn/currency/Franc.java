/*
 * Formats a double through DoubleFormatter with the Unicode French franc sign as postfix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Franc extends DoubleFormatter {
  private static final String CURRENCY = new String(new char[] { '\u20A3' });
  
  @Override
  protected String getPostfix() {
    return CURRENCY;
  }
}
