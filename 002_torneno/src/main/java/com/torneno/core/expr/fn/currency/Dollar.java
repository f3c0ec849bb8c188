/*
 * Formats a double through DoubleFormatter with a dollar sign as prefix.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Dollar extends DoubleFormatter {
  private static final String CURRENCY = "$";
  
  @Override
  protected String getPrefix() {
    return "$";
  }
}
