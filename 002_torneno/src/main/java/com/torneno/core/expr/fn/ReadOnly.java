/*
 * Built-in readOnly function: it takes exactly one argument, which must hold a ContextReference,
 * wraps it in a ReadOnlyContextReference bound to the current script context, and returns it as a
 * CONTEXT_REFERENCE value.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ReadOnlyContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.a.InternalFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Sys Function that marks a context reference as read only.
 */
public final class ReadOnly extends InternalFunction {

  public static final String FN_NAME = "readOnly";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval0(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Both the minimum and the maximum are 1, so a call with zero arguments or with two or more is
    // rejected.
    check(value, 1, 1);

    final Object v = value[0].getValue();
    if (!(v instanceof ContextReference)) {
      throw new ExpressionRuntimeException(ErrorCode.PARAMETER_NOT_CONTEXT_REFERENCE,
          new Object[] {FN_ID.toString(), v});
    }

    ContextReference ctxRef = (ContextReference) v;
    // The third constructor argument is left null.
    ReadOnlyContextReference readOnlyCtxRef = new ReadOnlyContextReference(ctxRef, context, null);
    return Type.CONTEXT_REFERENCE.valueOf(readOnlyCtxRef);
  }

  @Override
  public boolean supportsReferences() {
    // Returning true lets this function receive context references.
    return true;
  }
}
