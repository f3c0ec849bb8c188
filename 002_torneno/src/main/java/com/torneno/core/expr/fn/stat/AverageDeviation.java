/*
 * Computes the mean absolute deviation in two passes over the same array. The first pass sums the
 * accepted non-null items to get their average, and the second sums each item's absolute distance
 * from that average; both sums are divided by the same count. A scalar input gives zero in the
 * return type.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class AverageDeviation extends UniformDoubleOrBigRationalCondense {

  @Override
  public Value evalScalar(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(0.0);
  }

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(averageDeviation(left.<Number[]> getValue(), args));
  }

  public static Number averageDeviation(Number[] array, UniformFunctionParameters args) throws FunctionException {
    if (array == null) {
      return null;
    }

    int i;
    int len = array.length;
    int count = 0;

    Type returnType = args.getReturnType();

    Number result = base0(returnType);

    for (i = 0; i < len; i++) {
      Number item = array[i];
      if (item != null && use(item)) {
        result = addition(result, item);
        count++;
      }
    }

    if (count == 0) {
      throw new FunctionException("Cannot take average of no elements");
    }

    // For items 1, 2 and 6, avg is 3, the deviations are 2, 1 and 3, and the result is 6 / 3 = 2.
    Number avg = division(result, count);

    // The accumulator still holds the first pass's sum, so it must be reset before the deviations
    // are added.
    result = base0(returnType);

    for (i = 0; i < len; i++) {
      Number item = array[i];
      if (item != null && use(item)) {
        Number abs = absNumber(subtraction(item, avg));
        result = addition(result, abs);
      }
    }

    return division(result, count);
  }

  /**
   * A BigRational difference keeps exact arithmetic; any other Number is turned into a double
   * first.
   */
  private static Number absNumber(Number n) {
    if(n instanceof BigRational){
      return ((BigRational)n).abs();
    } else {
      return Math.abs(n.doubleValue());
    }
  }
}
