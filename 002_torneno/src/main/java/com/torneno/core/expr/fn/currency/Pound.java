/*
 * Formats a double through DoubleFormatter with the Unicode pound sign as prefix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Pound extends DoubleFormatter {
  private static final String CURRENCY = new String(new char[] { '\u00A3' });
  
  @Override
  protected String getPrefix() {
    return CURRENCY;
  }
}
