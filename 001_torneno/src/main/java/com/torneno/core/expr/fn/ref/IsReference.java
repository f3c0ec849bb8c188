/*
 * Returns a boolean telling whether its single argument has the context-reference type.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsReference extends PublicFunction {

  public static final String FN_NAME = "isreference";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    return isContextReference(value[0]) ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }

  /**
   * A null Value is compared as a null type and so gives false instead of throwing.
   */
  static boolean isContextReference(Value value) {
    return Type.CONTEXT_REFERENCE.equals(value == null ? null : value.getType());
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }
}
