/*
 * Running sum: a scalar passes through unchanged. For a list, each output slot holds base0 of the
 * return type plus every non-null input up to and including that slot, and the list has the same
 * length as the input.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRational;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

public class Accumulate extends UniformDoubleOrBigRational {

  public Accumulate() {
    super();
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext ctx, UniformFunctionParameters args) {
    return value;
  }

  @Override
  public Value evalList(Value value, AppianScriptContext ctx, UniformFunctionParameters args) {
    Number sum = base0(args.getReturnType());
    Number[] array = (Number[]) value.getValue();
    int ix, len = array.length;
    Number[] result = new Number[len];
    for (ix = 0; ix < len; ++ix) {
      Number item = array[ix];
      // A null item adds nothing but its slot still gets the running total, so [1, null, 2] gives
      // [1, 1, 3] when base0 is zero.
      if (item != null) {
        sum = add(sum, (Number) item);
      }
      result[ix] = sum;
    }
    return args.getReturnListType().valueOf(result);
  }

  /**
   * The type of the running sum picks the arithmetic; when the sum is a BigRational, each item is
   * cast to BigRational as well.
   */
  private Number add(Number a, Number b) {
    return a instanceof BigRational ?
        ((BigRational) a).add((BigRational) b) :
        a.doubleValue() + b.doubleValue();
  }
}
