/*
 * Finds the smallest number in a list, ignoring null items and items that use rejects. The first
 * kept item seeds the result, and each later kept item is folded in with minNumber. A BigNumber
 * result is kept only while both sides of each comparison are BigNumber.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformDoubleOrBigRationalCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Calculate the minimum of a set of numbers
 *
 */
public class Min extends UniformDoubleOrBigRationalCondense {
  public static final String FN_NAME = "min";

  @Override
  public Value evalList(final Value v, final AppianScriptContext asc, final UniformFunctionParameters params) {
    return params.getReturnType().valueOf(min((Number[]) v.getValue()));
  }

  public static Number min(final Number v[]) {
    if (v == null) {
      return null;
    }
    // This seed is returned unchanged when the array is empty or no item is usable, so such input
    // yields 1.0 and not null.
    Number result = 1.0;
    int length = v.length;
    if (length > 0) {
      // If no item qualifies, init ends equal to length, the second loop never runs, and the 1.0
      // seed is returned.
      int init = 0;
      // find the initial first usable number to seed the result
      for (init = 0; init < length; init++) {
        if (v[init] != null && use(v[init])) {
          result = v[init];
          break;
        }
      }
      // The scan starts after the seed, so the seed is not compared with itself.
      for (int i = init + 1; i < length; i++) {
        final Number item = v[i];
        if (item != null && use(item)) {
          result = minNumber(item, result);
        }
      }
    }
    return result;
  }
  
  /**
   * Two BigNumber values are compared exactly. If either side is not a BigNumber, both are
   * compared as doubles and the result becomes a Double. From then on, later comparisons also go
   * through the double path.
   */
  private static Number minNumber(final Number n, Number result) {
    if (n instanceof BigNumber && result instanceof BigNumber) {
      return ((BigNumber)n).min((BigNumber)result);
    }
    return Math.min(n.doubleValue(), result.doubleValue());
  }
  
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
