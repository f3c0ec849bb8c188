package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

/**
 * PRODUCT
 */
public class Product extends UniformDoubleOrBigRationalCondense {

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(product((Number[]) value.getValue()));
  }

  /**
   * Finds the product of the items in this array of Numbers
   * 
   * @param array a <code>Number[]</code>
   * @return product of items in the array
   */
  public static Number product(Number[] array) {
    Number result = Double.valueOf(1.0);
    int length = array.length;
    int init;
    if (length > 0) {
      // find the first usable non-null entry
      for (init = 0; init < length; init++) {
        if (array[init] != null && use(array[init])) {
          result = array[init];
          break;
        }
      }
      // now multiply from there
      for (int i = init + 1; i < length; i++) {
        Number item = array[i];
        if (item != null && use(item)) {
          result = multiply(result, item);
        }
      }
      return result;
    }
    return result;
  }
}
