/*
 * Formats a double whose negative pattern repeats the positive one after a minus sign.
 */
package com.torneno.core.expr.fn.currency;

import com.torneno.core.expr.fn.DoubleFormatter;

public class Fixed extends DoubleFormatter {
  
  @Override
  protected String withNegativeFormat(final String format) {
    // E.g. "0.00" becomes "0.00;-0.00".
    return format + ";-" + format;
  }

  /*
   * Negative sign before currency symbol
   */
  @Override
  protected String negativeNaString() {
    return "-" + getAbstractPrefix() + "N/A" + getPostfix();
  }
}
