/*
 * Computes the harmonic mean as a Double: the count of usable items divided by the sum of their
 * reciprocals.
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
 * Returns stat the harmonic mean of a list of numbers or a single number
 * PORTABLE PARAMS TYPE:
 * NUMERIC
 */
public class HarmonicMean extends UniformDoubleCondense {

  public static final String FN_NAME = "harmean";

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return Type.DOUBLE.valueOf(harmonicMean((Number[]) (value.getValue())));
  }

  /**
   * A null array returns null. For {1, 4, 4}, with every item passing use, the reciprocals sum to
   * 1.5. Dividing by the count 3 gives 0.5, and its inverse, 2.0, is the result.
   */
  public static Double harmonicMean(Number[] array) {
    if (array == null) {
      return null;
    }

    double result = 0.0;

    int length = array.length;
    int count = 0;

    for (int i = 0; i < length; i++) {
      Number item = array[i];
      if (item != null) {
        double v = item.doubleValue();
        if (use(v)) {
          result += 1.0 / v;
          count++;
        }
      }
    }

    result = 1.0 / (1.0 / count * result);

    return Double.valueOf(result);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
