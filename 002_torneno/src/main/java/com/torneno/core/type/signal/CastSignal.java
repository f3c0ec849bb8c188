/*
 * Casts a signal by reading its memoized value, then leaving the conversion itself to the target
 * type.
 */
package com.torneno.core.type.signal;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;

public class CastSignal extends Cast {

  @Override
  public <T> T cast (Type<T> to, Type from, Object value, Session session) {
    Signal signal = (Signal) value;
    AppianScriptContext context = signal.context();
    EvalPath evalPath = signal.evalPath();
    // The signal supplies its own path and context, so the session is used only by the target
    // type's conversion.
    Value f = signal.memoValue(evalPath, context);
    return to.castStorage(f, session);
  }
}
