/*
 * Computes the arithmetic mean of a list of numbers and returns it as the return type carried by
 * the function parameters.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Returns stat the average of a list of numbers or a single number
 * PORTABLE PARAMS TYPE:
 * NUMERIC - NUMERIC
 */
public class Average extends UniformDoubleOrBigRationalCondense {

  public static final String FN_NAME = "average";

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return args.getReturnType().valueOf(average((Number[]) value.getValue(), args));
  }

  /**
   * Sums the items that are non-null and pass use, starting from the zero of the return type, then
   * divides by how many were summed. For {2, null, 4}, with both numbers passing use, the sum is 6
   * over a count of 2, giving 3. A null array yields null. An array with no usable item throws
   * FunctionException before any division by zero.
   */
  public static Number average(Number[] array, UniformFunctionParameters args) throws FunctionException {
    if (array == null) {
      return null;
    }

    Number result = base0(args.getReturnType());

    int length = array.length;
    int count = 0;

    for (int i = 0; i < length; i++) {
      Number item = array[i];
      if (item != null && use(item)) {
        result = addition(item, result);
        count++;
      }
    }

    if (count == 0) {
      throw new FunctionException("Cannot take average of no elements");
    }

    return division(result, count);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
