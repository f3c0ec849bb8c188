/*
 * Formats a double through DoubleFormatter with the Unicode euro sign as prefix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Euro extends DoubleFormatter {
  private static final String CURRENCY = new String(new char[] { '\u20AC' });
  
  @Override
  protected String getPrefix() {
    return CURRENCY;
  }
}
