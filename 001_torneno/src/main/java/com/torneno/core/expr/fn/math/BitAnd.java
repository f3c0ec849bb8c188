/*
 * Folds a list of integers with bitwise AND into one INTEGER, skipping null and Integer.MIN_VALUE
 * entries. A scalar input is returned unchanged.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerCondense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class BitAnd extends UniformIntegerCondense {
  public static final String FN_NAME = "bitand";

  @Override
  public Value evalScalar(final Value v, final AppianScriptContext context, final UniformFunctionParameters p) {
    return v;
  }

  @Override
  public Value evalList(final Value v, final AppianScriptContext context, final UniformFunctionParameters p) {
    // The first usable item seeds the result, rather than an all-ones mask. If no item is usable,
    // the result stays 0. For example, [12, null, 10] gives 1100 & 1010 = 8.
    int result = 0;
    boolean init = true;

    final Integer[] items = (Integer[]) v.getValue();
    for (final Integer item : items) {
      // Only perform operation for an integer that isn't null or MIN_VALUE (the null expansion)
      if (item != null && item.intValue() != Integer.MIN_VALUE) {
        if(init) {
          result = item.intValue();
          init = false;
        } else {
          result &= item.intValue();
        }
      }
    }

    // The result is a single INTEGER however long the list is, including an empty list.
    return Type.INTEGER.valueOf(Integer.valueOf(result));
  }
}
