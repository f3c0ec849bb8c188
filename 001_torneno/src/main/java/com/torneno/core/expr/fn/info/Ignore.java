/*
 * Returns a null value of the IGNORE type for any arguments, since it checks neither their count
 * nor their contents.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Ignore extends PublicFunction {
  public static final String FN_NAME = "ignore";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    return Type.IGNORE.valueOf(null);
  }
}
