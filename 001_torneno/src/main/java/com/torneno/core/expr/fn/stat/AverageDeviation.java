/*
 * Computes the average absolute deviation from the mean. A first pass sums and counts the usable
 * items to get the mean. A second pass sums each usable item's absolute distance from that mean
 * and divides by the same count. A scalar argument always yields zero, as a BigNumber when the
 * argument is one and as a Double otherwise.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Returns stat the average deviation of a list of numbers or a single number
 * PORTABLE PARAMS TYPE:
 * NUMERIC - NUMERIC
 */
public class AverageDeviation extends UniformDoubleOrBigRationalCondense {

  public static final String FN_NAME = "avedev";

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    if (value.getValue() instanceof BigNumber) {
      return args.getReturnType().valueOf(BigNumber.valueOf(0.0));
    } else {
      return args.getReturnType().valueOf(Double.valueOf(0.0));
    }
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return args.getReturnType().valueOf(averageDeviation((Number[]) value.getValue(), args));
  }

  /**
   * A null array returns null, and no usable items throws FunctionException. For {1, 2, 6} the
   * mean is 3, the distances are 2, 1 and 3, and the result is 6 / 3 = 2.
   */
  public static Number averageDeviation(Number[] array, UniformFunctionParameters args) throws FunctionException {

    if (array == null) {
      return null;
    }

    Type returnType = args.getReturnType();

    Number result = base0(returnType);

    int length = array.length;
    int count = 0;

    // First pass: sum and count of non-null items that pass use, for the mean.
    for (int i = 0; i < length; i++) {
      Number item = array[i];
      if (item != null && use(item)) {
        result = addition(result, item);
        count++;
      }
    }

    if (count == 0) {
      throw new FunctionException("Cannot take average of no elements");
    }

    Number avg = division(result, count);

    // The sum is reset to the return type's zero so that the second pass adds up distances only.
    result = base0(returnType);

    for (int i = 0; i < length; i++) {
      Number item = array[i];
      if (item != null && use(item)) {
        result = addition(result, absNumber(subtraction(item, avg)));
      }
    }

    return division(result, count);
  }

  /**
   * BigNumber values stay in BigNumber form. Any other Number is taken as a double and returned as
   * a Double.
   */
  private static Number absNumber(Number n) {
    if (n instanceof BigNumber) {
      return ((BigNumber) n).abs();
    } else {
      return Double.valueOf(Math.abs(n.doubleValue()));
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
