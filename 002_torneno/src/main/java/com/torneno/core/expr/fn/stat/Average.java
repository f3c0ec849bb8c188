/*
 * Computes the arithmetic mean for the script function: evalList unwraps the list and wraps the
 * answer in the return type. average starts from the zero that base0 gives for that type, adds
 * each non-null item accepted by use(), and divides the sum by how many were added.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

public class Average extends UniformDoubleOrBigRationalCondense {

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return args.getReturnType().valueOf(average(left.<Number[]> getValue(), args));
  }

  public static Number average(Number[] array, UniformFunctionParameters args) throws FunctionException {
    if (array == null) {
      return null;
    }

    Number result = base0(args.getReturnType());

    int len = array.length;
    int i;
    int count = 0;

    for (i = 0; i < len; i++) {
      Number item = array[i];
      // Null values are never included, and values rejected by use() are skipped
      if (item != null && use(item)) {
        result = addition(item, result);
        count++;
      }
    }

    // An empty array, or one holding only nulls or rejected items, leaves count at 0, so an error
    // is raised instead of dividing by zero; a null array already returned null.
    if (count == 0) {
      throw new FunctionException("Cannot take average of no elements");
    }

    return division(result, count);
  }

}
