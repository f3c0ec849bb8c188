/*
 * Returns the numeric type id of each argument, as a single integer for one argument or as a list
 * of integers, in argument order, for two or more.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class TypeOf extends Function implements Constants {
  @Override
  public Value eval(EvalPath path, Value<?>[] args, AppianScriptContext context) {
    check(args, 1);
    // A single argument gives a scalar result rather than a one-element list.
    if (args.length == 1) {
      return Type.INTEGER.valueOf(Integer.valueOf(args[0].getType().getTypeId().intValue()));
    }
    // With two or more arguments the result has one entry for each argument, at the same index.
    Integer[] result = new Integer[args.length];
    for (int i = 0, n = args.length; i < n; i++) {
      result[i] = args[i].getType().getTypeId().intValue();
    }
    return Type.LIST_OF_INTEGER.valueOf(result);
  }
}
