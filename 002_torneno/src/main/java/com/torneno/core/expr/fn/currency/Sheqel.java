/*
 * Formats a double through DoubleFormatter with the Unicode new sheqel sign as postfix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Sheqel extends DoubleFormatter {
  private static final String CURRENCY = new String(new char[] {'\u20AA'});

  @Override
  protected String getPostfix() {
    return CURRENCY;
  }
}
