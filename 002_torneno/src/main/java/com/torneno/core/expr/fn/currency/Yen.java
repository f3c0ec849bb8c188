/*
 * Formats a double through DoubleFormatter with the Unicode yen sign as prefix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Yen extends DoubleFormatter {
  private static final String CURRENCY = new String(new char[] { '\u00A5' });
  
  @Override
  protected String getPrefix() {
    return CURRENCY;
  }
}
