/*
 * Computes the geometric mean as a double: the used items are multiplied into one product, and
 * Math.pow takes its count-th root.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GeometricMean extends UniformDoubleCondense {

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return Type.DOUBLE.valueOf(geometricMean(left.<Number[]>getValue()));
  }

  public static Double geometricMean(Number[] array) {
    if (array == null) {
      return null;
    }

    double result = 0;
    int len = array.length;
    int i;
    int count = 0;

    if (len == 0) {
      throw new IllegalArgumentException("Cannot take geometric mean of empty list");
    }

    if (len > 0) {
      // find first non null element
      for (i = 0; i < len; i++) {
        // The first non-null item seeds the product and is counted without passing through use(),
        // unlike every later item.
        if (array[i] != null) {
          result = array[i].doubleValue();
          count++;
          break;
        }
      }
      // i carries on from the seed's index. If every item is null, i already equals len, so the
      // result stays 0 and count stays 0.
      for (i = i + 1; i < len; i++) {
        Number item = array[i];
        // Null values are never included, and values rejected by use() are skipped
        if (item != null) {
          double v = item.doubleValue();
          if (use(v)) {
            result *= v;
            count++;
          }
        }
      }
      // Items 2 and 8 give a product of 16 and a count of 2, so 16 to the power 0.5 is 4. With
      // count 0 the exponent is Infinity, and 0 to that power is 0.
      result = Math.pow(result, 1.0 / count);
    }
    return result;
  }

}
