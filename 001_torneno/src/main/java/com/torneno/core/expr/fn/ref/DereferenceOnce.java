/*
 * Unwraps a context reference by exactly one step through its getValue. Non-reference arguments
 * pass through unchanged, and a reference holding no object yields a null value.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class DereferenceOnce extends PublicFunction {

  /**
   * Same name string as Dereference.FN_NAME, which that class pairs with the SYS domain in its Id.
   */
  public static final String FN_NAME = "dereference";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    Value arg = value[0];
    if (!Type.CONTEXT_REFERENCE.equals(arg.getType())) {
      return arg;
    }
    ContextReference x = (ContextReference) arg.getValue();
    if (x == null) {
      return Type.NULL.valueOf(null);
    }

    return x.getValue();
  }

  @Override
  public boolean supportsReferences() {
    return true;
  }
}
