/*
 * Returns the first of exactly two arguments unless it is Java null or a null value. In that case
 * it returns the second unchanged, even if that is also null.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

public class Nvl extends PublicFunction {
  public static final String FN_NAME = "nvl";

  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) {
    check (value, 2, 2);

    // If value[0] is non-null, return value[0].
    // Otherwise value[1]
    if (value[0] == null || value[0].isNull()) {
      return value[1];
    }
    return value[0];
  }
}
