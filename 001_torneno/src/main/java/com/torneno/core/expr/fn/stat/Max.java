/*
 * Computes the largest usable number in a list and returns it as the return type carried by the
 * function parameters. The first non-null item that passes use seeds the result, and each later
 * usable item is compared against it.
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
 * Returns stat the maximum of a list of numbers or a single number
 * PORTABLE PARAMS TYPE:
 * NUMERIC
 */
public class Max extends UniformDoubleOrBigRationalCondense {

  public static final String FN_NAME = "max";

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return args.getReturnType().valueOf(max((Number[]) (value.getValue())));
  }

  /**
   * A null array returns null, and when no item is usable the seed stays at a Double zero. For {3,
   * null, 7} made of doubles, the result is 7.0.
   */
  public static Number max(Number[] array) {
    if (array == null) {
      return null;
    }

    Number result = Double.valueOf(0);

    int length = array.length;

    if (length > 0) {
      int init = 0;
      for (init = 0; init < length; init++) {
        Number item = array[init];
        if (item != null && use(item)) {
          result = item;
          break;
        }
      }
      for (int i = init + 1; i < length; i++) {
        Number item = array[i];
        if (item != null && use(item)) {
          result = maxNumber(item, result);
        }
      }
    }

    return result;
  }

  /**
   * BigNumber.max is used only when both operands are BigNumber. Otherwise Math.max on the double
   * values is boxed to a Double, so a single mixed comparison turns the result into a Double.
   */
  private static Number maxNumber(Number n, Number result) {
    if (n instanceof BigNumber && result instanceof BigNumber) {
      return ((BigNumber) n).max((BigNumber) result);
    } else {
      return Math.max(n.doubleValue(), result.doubleValue());
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
