/*
 * Produces a running total of a list, where each output position holds the sum of every non-null
 * input up to and including that position. A scalar input is returned unchanged.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRational;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

public class Accumulate extends UniformDoubleOrBigRational {
  public static final String FN_NAME = "accumulate";

  @Override
  public Value evalScalar(final Value v, final AppianScriptContext context, final UniformFunctionParameters p) {
   return v;
  }

  @Override
  public Value evalList(final Value v, final AppianScriptContext context, final UniformFunctionParameters p) {
    // The sum starts from base0 for the return type, and a null item leaves it as it is. If base0
    // gives 0, then [1, null, 2] yields [1, 1, 3].
    Number sum = base0(p.getReturnType());
    final Number[] items = (Number[]) v.getValue();
    final int length = items.length;
    final Number[] result = new Number[length];

    for (int i = 0; i < length; i++) {
      final Number item = items[i];
      if (item != null) {
        sum = add(sum, item);
      }
      result[i] = sum;
    }

    return p.getReturnListType().valueOf(result);
  }

  private Number add(final Number a, final Number b) {
    // The sum stays exact only when both operands are BigNumber. A mix of types drops to a double
    // sum.
    return a instanceof BigNumber && b instanceof BigNumber
      ? ((BigNumber)a).add((BigNumber)b)
      : a.doubleValue() + b.doubleValue();
  }
}
