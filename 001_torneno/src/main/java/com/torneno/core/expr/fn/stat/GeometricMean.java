/*
 * Computes the geometric mean as a Double: the usable items are multiplied together and the
 * product is raised to the power of one over their count.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDoubleCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Returns stat the geometric mean of a list of numbers or a single number
 * PORTABLE PARAMS TYPE:
 * NUMERIC
 */
public class GeometricMean extends UniformDoubleCondense {

  public static final String FN_NAME = "geomean";

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return Type.DOUBLE.valueOf(geometricMean((Number[]) (value.getValue())));
  }

  /**
   * Returns null for a null array and throws IllegalArgumentException for an empty one. For {2,
   * null, 8}, with both numbers passing use, the product is 16 over a count of 2, and 16^(1/2)
   * gives 4.0.
   */
  public static Double geometricMean(Number[] array) {
    if (array == null) {
      return null;
    }

    double result = 0.0;

    int length = array.length;

    if (length == 0) {
      throw new IllegalArgumentException("Cannot take geometric mean of empty list");
    }

    int count = 0;

    if (length > 0) {
      int init = 0;

      // The first non-null item that passes use seeds the product. Later items must pass
      // use too.
      for (init = 0; init < length; init++) {
        if (array[init] != null && use(array[init].doubleValue())) {
          result = array[init].doubleValue();
          count++;
          break;
        }
      }

      // Starts after the seed item. If no item was usable, init equals length and this loop does
      // not run.
      for (int i = init + 1; i < length; i++) {
        Number item = array[i];
        if (item != null) {
          double v = item.doubleValue();
          if (use(v)) {
            result *= v;
            count++;
          }
        }
      }

      result = Math.pow(result, 1.0 / count);
    }

    return Double.valueOf(result);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
