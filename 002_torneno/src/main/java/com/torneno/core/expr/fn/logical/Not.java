package com.torneno.core.expr.fn.logical;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.UniformBoolean;

/**
 * Negates integer booleans one item at a time.
 */
public class Not extends UniformBoolean implements Constants {
  @Override
  public Integer op(Integer item) {
    int ivalue = item;
    // Integer.MIN_VALUE marks a null item and raises a NullPointerException instead of being
    // negated.
    if (Integer.MIN_VALUE != ivalue) {
      // Zero becomes true, and any other value, such as 5 or -1, becomes false.
      return ivalue == 0 ? BOOLEAN_TRUE : BOOLEAN_FALSE;
    } else {
      throw new NullPointerException("A null parameter has been passed.");
    }
  }
}
