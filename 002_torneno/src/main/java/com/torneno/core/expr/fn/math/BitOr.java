/*
 * Bitwise OR across a list of integers; a scalar passes through unchanged. Null items and
 * Integer.MIN_VALUE items are skipped, the first remaining item seeds the result, and each later
 * one is ORed in.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerCondense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class BitOr extends UniformIntegerCondense {

  public BitOr() {
    super();
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext ctx, UniformFunctionParameters args) {
    return value;
  }

  @Override
  public Value evalList(Value value, AppianScriptContext ctx, UniformFunctionParameters args) {
    int result = 0;
    boolean init = true;
    Integer[] array = (Integer[]) value.getValue();
    int ix, len = array.length;
    for (ix = 0; ix < len; ++ix) {
      Integer item = array[ix];
      if (item != null) {
        int is = item;
        // MIN_VALUE is skipped like null, so [6, null, 3] gives 6 | 3 = 7; a list with no usable
        // item yields 0.
        if (is!=Integer.MIN_VALUE) {
          if (init) {
            result = is;
            init=false;
          } else {
            result |= is;
          }
        }
      }
    }
    return Type.INTEGER.valueOf(result);
  }
}
