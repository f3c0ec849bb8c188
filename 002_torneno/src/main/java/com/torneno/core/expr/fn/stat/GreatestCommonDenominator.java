package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformIntegerCondense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class GreatestCommonDenominator extends UniformIntegerCondense {

  @Override
  public Value evalScalar(Value parameter, AppianScriptContext ctx, UniformFunctionParameters args) {
    return parameter;
  }

  @Override
  public Value evalList(Value left, AppianScriptContext ctx, UniformFunctionParameters args) {
    return Type.INTEGER.valueOf(gcd(left.<Integer[]> getValue()));
  }

  /**
   * Folds gcd over the items in order; e.g. [12, 18, 8] gives gcd(12, 18) = 6, then gcd(6, 8) = 2.
   * A single usable item is returned as is, and with no usable item the result is 0.
   */
  public static Integer gcd(Integer[] array) {
    if (array == null) {
      return null;
    }

    int result = 0;
    boolean init = true;
    int len = array.length;
    int i;

    if (len == 0) {
      throw new IllegalArgumentException("Cannot take gcd of empty list");
    }

    for (i = 0; i < len; i++) {
      Integer item = array[i];
      // Null items and Integer.MIN_VALUE are skipped
      if (item != null) {
        int v = item;
        if (v != Integer.MIN_VALUE) {
          if (init) {
            result = v;
            init = false;
          } else {
            result = gcd(result, v);
          }
        }
      }
    }

    return result;
  }

  /**
   * Calculate the Greatest Common Denominator It is the largest number that divides into both numbers exactly.
   * 
   * @param u
   * @param v
   * @return q is the greatest common denominator of u and v
   * @throws FunctionException
   *           for negative parameters
   */
  public static int gcd(int u, int v) {
    // Negative values are rejected here; gcdnn does no such check.
    if (u < 0) {
      throw new FunctionException("Supports only non-negative parameters, passed " + u);
    }
    if (v < 0) {
      throw new FunctionException("Supports only non-negative parameters, passed " + v);
    }

    return gcdnn(u, v);
  }

  /**
   * Gcd for two non-negative integers
   * 
   * @param u
   * @param v
   * @return the greatest common divisor of u and v, or 0 if both are 0
   */
  public static int gcdnn(int u, int v) {
    if (u == 0 && v == 0) {
      return 0;
    }

    return gcd2(u, v, 1);
  }

  /**
   * Binary gcd: while both values are even, halve both and double g, which collects the shared
   * power of two; e.g. (12, 18) becomes (6, 9) with g = 2.
   */
  private static int gcd2(int u, int v, int g) {
    if ((u & 1) == 0 && (v & 1) == 0) {
      return gcd2(u >> 1, v >> 1, g << 1);
    }
    return g * gcd3(u, v);
  }

  /**
   * At least one argument is odd here; a zero argument ends the recursion with the other value.
   */
  private static int gcd3(int u, int v) {
    if (u <= 0) {
      return v;
    } else if (v <= 0) {
      return u;
    } else if (0 ==(u&1)) {
        u = (u>>1);
    } else if (0==(v&1)) {
        v = (v>>1);
    } else {
        // Both values are odd, so u - v is even and halving it loses nothing; the larger value is
        // replaced, since gcd(u, v) = gcd(|u - v| / 2, smaller).
        int t = Math.abs(u-v)>>1;
        if (u<v) {
          v = t;
        } else {
          u = t;
        }
    }
    return gcd3(u,v);
  }
}
