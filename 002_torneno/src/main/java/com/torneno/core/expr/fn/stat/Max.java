/*
 * Finds the largest accepted non-null item. BigRational items are compared exactly through their
 * own max, and other items are compared as doubles.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

public class Max extends UniformDoubleOrBigRationalCondense {

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(max(left.<Number[]> getValue()));
  }

  public static Number max(Number[] array) {
    if (array == null) {
      return null;
    }

    // Because of this seed, an empty array, or one with no accepted items, returns 0.0.
    Number result = 0.0;
    int len = array.length;
    int i;
    if (len > 0) {
      for (i = 0; i < len; i++) {
        // find a non null element to start comparing
        // on all null gives 0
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
          result = maxNumber(item, result);
        }
      }
      return result;
    }
    return result;
  }

  private static Number maxNumber(Number n, Number result) {
    if(n instanceof BigRational){
      // result is cast to BigRational, so the seed must also be a BigRational whenever n is one.
      return ((BigRational)n).max((BigRational)result);
    } else {
      return Math.max(n.doubleValue(), result.doubleValue());
    }
  }
}
