/*
 * Returns the numeric type id of every argument as a list of integers, even when only one argument
 * is given.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Types extends Function implements Constants {
  @Override
  public Value eval(EvalPath path, Value<?>[] args, AppianScriptContext context) {
    check(args, 1);
    // The result array has exactly one slot for each argument, filled in argument order.
    Integer[] result = new Integer[args.length];
    for (int i = 0, n = args.length; i < n; i++) {
      result[i] = args[i].getType().getTypeId().intValue();
    }
    return Type.LIST_OF_INTEGER.valueOf(result);
  }
}
