/*
 * Computes the least common multiple of a list of integers by folding pairs: the first usable item
 * seeds the result, and each later one is combined through lcm(u, v), which divides by the gcd
 * from GreatestCommonDenominator. A scalar input is returned unchanged.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerCondense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class LeastCommonMultiple extends UniformIntegerCondense {

  @Override
  public Value evalScalar(Value parameter, AppianScriptContext ctx, UniformFunctionParameters args) {
    return parameter;
  }

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return Type.INTEGER.valueOf(lcm(left.<Integer[]> getValue()));
  }

  public static Integer lcm(Integer[] array) {
    if (array == null) {
      return null;
    }

    int result = 0;
    boolean init = true;
    int len = array.length;
    int i;

    if (len == 0) {
      throw new IllegalArgumentException("Cannot take lcm of empty list");
    }

    for (i = 0; i < len; i++) {
      Integer item = array[i];
      // Null items and Integer.MIN_VALUE are skipped
      if (item != null) {
        int v = item;
        // Integer.MIN_VALUE is skipped along with nulls; if no item is left, the result stays 0.
        if (v != Integer.MIN_VALUE) {
          if (init) {
            result = v;
            init = false;
          } else {
            result = lcm(result, v);
          }
        }
      }
    }

    return result;
  }

  public static int lcm(int u, int v) {
    // Dividing before multiplying keeps the intermediate value small: lcm(4, 6) is 4 / 2 * 6 = 12.
    // gcd throws a FunctionException for a negative input.
    return u / GreatestCommonDenominator.gcd(u, v) * v;
  }

}
