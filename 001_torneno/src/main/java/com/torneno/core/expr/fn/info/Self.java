/*
 * Implements a zero-argument expression function that returns the current process as an opaque
 * process value when the bindings' context has the process type, and a null value otherwise.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Self extends PublicFunction {
  public static final String FN_NAME = "self";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);
    AppianBindings appianBindings = context.getBindings();
    Value bindingContext = appianBindings.getContext();
    if (Type.PROCESS.equals(bindingContext.getType())) {
      // A process context holds the process id as an Integer.
      Integer self = (Integer) bindingContext.getValue();
      return Type.OPAQUE_PROCESS.valueOf(self);
    }
    return Type.NULL.valueOf(null);
  }
}
