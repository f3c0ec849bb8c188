/*
 * Runs maskcontains by calling Lin.lin with the arguments swapped, so each item of the second
 * argument is tested for membership in the first argument.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class MaskContains extends PublicFunction {
  public static final String FN_NAME = "maskcontains";

  public MaskContains() {}

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2);
    return Type.LIST_OF_BOOLEAN.valueOf(Lin.lin(value[1], value[0]));
  }

}
