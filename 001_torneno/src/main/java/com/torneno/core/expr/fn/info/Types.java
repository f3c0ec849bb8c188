/*
 * Implements a variadic expression function that returns the type ids of its arguments as a list
 * of integers in argument order. Unlike typeof, it returns a list even when given a single
 * argument.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Types extends PublicFunction {
  public static final String FN_NAME = "types";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    // Return variadic result as a list
    Integer[] result = new Integer[value.length];
    int length = value.length;
    for (int i = 0; i < length; i++) {
      result[i] = value[i].getType().getTypeId().intValue();
    }
    return Type.LIST_OF_INTEGER.valueOf(result);
  }
}
