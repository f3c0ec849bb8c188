package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerCondense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class LeastCommonMultiple extends UniformIntegerCondense {

  public static final String FN_NAME = "lcm";

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return value;
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return Type.INTEGER.valueOf(lcm((Integer[]) value.getValue()));
  }

  /**
   * Skips items like gcd does: nulls and Integer.MIN_VALUE. The result is 0 if all are skipped.
   * Example: {4, 6} gives 24 / 2 = 12.
   */
  public static Integer lcm(Integer[] array) {
    if (array == null) {
      return null;
    }

    int result = 0;
    boolean init = true;
    int length = array.length;

    if (length == 0) {
      throw new IllegalArgumentException("Cannot take lcm of empty list");
    }

    for (int i = 0; i < length; i++) {
      Integer item = array[i];
      if (item == null) {
        continue;
      }
      int intItem = item.intValue();
      if (intItem != Integer.MIN_VALUE) {
        if (init) {
          result = intItem;
          init = false;
        } else {
          result = lcm(result, intItem);
        }
      }
    }

    return Integer.valueOf(result);
  }

  public static int lcm(int u, int v) {
    // Negative operands make the gcd call throw FunctionException.
    return u / GreatestCommonDenominator.gcd(u, v) * v;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
