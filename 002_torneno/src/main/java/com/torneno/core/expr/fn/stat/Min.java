/*
 * Finds the smallest accepted non-null item. BigRational items are compared exactly through their
 * own min, and other items are compared as doubles.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

public class Min extends UniformDoubleOrBigRationalCondense {

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(min(left.<Number[]> getValue()));
  }

  public static Number min(Number[] array) {
    if (array == null) {
      return null;
    }

    int len = array.length;
    int i;
    // An empty array returns 1.0, and an array with no accepted items also ends with the 1.0 seed
    // below.
    if (len == 0) {
      return 1.0;
    }
    Number result = 1.0;
    if (len > 0) {
      for (i = 0; i < len; i++) {
        // find a non null element to start comparing
        Number item = array[i];
        if (item != null && use(item)) {
          result = array[i];
          break;
        }
      }
      // Scanning resumes after the seed; if no seed was found, i equals len and the loop does
      // nothing.
      for (i = i + 1; i < len; i++) {
        Number item = array[i];
        if (item != null && use(item)) {
          result = minNumber(item, result);
        }
      }
      return result;
    }
    return result;
  }

  private static Number minNumber(Number n, Number result) {
    if (n instanceof BigRational) {
      // result is cast to BigRational, so the seed must also be a BigRational whenever n is one.
      return ((BigRational) n).min((BigRational) result);
    } else {
      return Math.min(n.doubleValue(), result.doubleValue());
    }
  }
}
