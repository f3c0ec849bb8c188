/*
 * Returns an opaque process value holding the current process id, taken from the evaluation
 * bindings when they carry a process-typed context. Any other context gives a null value.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import javax.script.Bindings;

/**
 * Return an opaque process value holding this process' id. Null, if not a process.
 */
public class Self extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check (value, 0, 0);
    Bindings bindings = context.getBindings();
    // Only AppianBindings carry a context value. Any other bindings fall through to the null
    // result.
    if (bindings instanceof AppianBindings) {
      final AppianBindings appianBindings = (AppianBindings) bindings;
      final Value bindingContext = (Value)appianBindings.getContext();
      // The context's value is read as the integer process id only when its type is PROCESS.
      if (Type.PROCESS.equals(bindingContext.getType())) {
        Integer self = (Integer)bindingContext.getValue();
        return Type.OPAQUE_PROCESS.valueOf(self);
      }
    }
    return Type.NULL.valueOf(null);
  }

}
