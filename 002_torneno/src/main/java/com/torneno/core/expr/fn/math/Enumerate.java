/*
 * Produces the list 0, 1, ..., n-1 from a single integer. An empty argument and any non-scalar
 * argument are rejected with IllegalArgumentException. enumerate accepts n only from zero through
 * one million.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Enumerate extends Signature implements Constants {

  public Enumerate() {
    super(Type.LIST_OF_INTEGER, new Type[] { Type.INTEGER });
  }

  @Override
  protected void opEmpty(boolean[] scalar, Value[] p,
      AppianScriptContext ctx) {
    throw new IllegalArgumentException("Cannot enumerate empty list");
  }

  @Override
  protected Value op(boolean[] scalar, Value[] p) {
    // Every flag in scalar must be true; a single list argument fails the whole call.
    for (boolean n : scalar) {
      if (!n) {
        throw new IllegalArgumentException ("Cannot enumerate non-scalar");
      }
    }
    int number = (Integer) p[0].getValue();
    return Type.LIST_OF_INTEGER.valueOf(enumerate(number));
  }

  public static Integer[] enumerate(int n) {
    if (n<0 || n > 1000000) {
      throw new FunctionException("Expression evaluation exceeds maximum allowed limits.");
    }
    // n = 3 gives [0, 1, 2], and n = 0 gives an empty array.
    Integer[] result = new Integer[n];
    for (int i = 0; i < n; ++i) {
      result[i] = i;
    }
    return result;
  }
}
