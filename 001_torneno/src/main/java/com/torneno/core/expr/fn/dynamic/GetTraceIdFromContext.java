/*
 * Returns, as a string value, the trace id held by the tracer of the expression environment
 * attached to the calling context; the function keeps no state of its own.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.tracing.SafeTracer;

public class GetTraceIdFromContext extends Function {
  private static final long serialVersionUID = 1L;

  public static final String FN_NAME = "getTraceIdFromContext";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Both bounds of the allowed count are zero, so any argument fails the call before the tracer
    // is read.
    ParameterCountException.check(value, 0, 0);
    SafeTracer tracer = context.getExpressionEnvironment().getTracer();
    return Type.STRING.valueOf(tracer.getTraceId());
  }
}
