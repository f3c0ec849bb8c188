/*
 * Implements gcd over a list of integers, folding the items left to right with a binary gcd and
 * returning the result as an integer. A scalar argument is returned unchanged. The fold skips
 * nulls and Integer.MIN_VALUE, seeds with the first remaining item, and passes the rest through
 * gcd, which throws FunctionException for negative operands. For two numbers, the code first pulls
 * out common factors of two. It then halves even operands and halves the difference of odd ones
 * until one operand reaches zero.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerCondense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class GreatestCommonDenominator extends UniformIntegerCondense {

  public static final String FN_NAME = "gcd";

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return value;
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {

    return Type.INTEGER.valueOf(gcd((Integer[]) value.getValue()));
  }

  /**
   * A null array returns null, an empty one throws IllegalArgumentException, and a list holding
   * only nulls returns 0. For {12, 18, 8} the result goes 12, then gcd(12, 18) = 6, then gcd(6, 8)
   * = 2.
   */
  public static Integer gcd(Integer[] array) {

    if (array == null) {
      return null;
    }

    int result = 0;
    boolean init = true;
    int length = array.length;

    if (length == 0) {
      throw new IllegalArgumentException("Cannot take gcd of empty list");
    }

    for (int i = 0; i < length; i++) {
      Integer item = array[i];
      if (item == null) {
        continue;
      }

      int intItem = item.intValue();
      // ignore min value
      if (intItem != Integer.MIN_VALUE) {
        if (init) {
          result = intItem;
          init = false;
        } else {
          result = gcd(result, intItem);
        }
      }
    }

    return Integer.valueOf(result);
  }

  /**
   * Finds the greatest common denominator of two
   * non-negative integers.
   */
  public static int gcd(int u, int v) {
    if (u < 0) {
      throw new FunctionException("Supports only non-negative parameters, passed " + u);
    }
    if (v < 0) {
      throw new FunctionException("Supports only non-negative parameters, passed " + v);
    }
    return gcdnn(u, v);
  }

  /**
   * @param u
   *          with domain [0..INVINT]
   * @param v
   *          with domain [0..INVINT]
   */
  public static int gcdnn(int u, int v) {
    if (u == 0 && v == 0) {
      // gcd(0,0) = 0 by definition
      return 0;
    } else {
      return gcd2(u, v, 1);
    }
  }

  /**
   * g collects the shared power of two. For example, gcd2(12, 18, 1) becomes gcd2(6, 9, 2), and
   * since 9 is odd the result is 2 * gcd3(6, 9).
   */
  private static int gcd2(int u, int v, int g) {
    if (((u & 1) == 0) && ((v & 1) == 0)) {
      // (2*u, 2*v) -> 2 * gcd(u, v)
      return gcd2(u >> 1, v >> 1, g << 1);
    } else {
      return g * gcd3(u, v);
    }
  }

  // Binary gcd where at most one of u, v is even
  private static int gcd3(int u, int v) {
    // A zero operand ends the reduction, and the other operand is the gcd.
    if (u <= 0) {
      return v;
    }
    if (v <= 0) {
      return u;
    }

    if ((u & 1) == 0) {
      u >>= 1;
    } else {
      if ((v & 1) == 0) {
        v >>= 1;
      } else {
        // both odd: gcd(u, v) = gcd(|u - v| / 2, min(u, v))
        int t = Math.abs(u - v) >> 1;
        if (u < v) {
          v = t;
        } else {
          u = t;
        }
      }
    }
    // Continuing the trace, gcd3(6, 9) halves 6 to 3, gcd3(3, 9) sets v to 3, and gcd3(3, 3) sets
    // u to 0 and returns 3. So gcd(12, 18) is 2 * 3 = 6.
    return gcd3(u, v);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
