/*
 * Times each built-in function call and records the duration through the context's log recorder,
 * and offers helpers for reading parameters. Callers use eval, and subclasses put the actual
 * evaluation in eval0, which eval wraps. getFunctionParameter and isValueNull let subclasses read
 * optional arguments and test for emptiness without checking lengths and null flags themselves.
 */
package com.torneno.core.expr.a;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.LogRecorder;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ExpressionLoggingData;
import com.torneno.core.monitoring.ExpressionType;

/**
 * Abstract class for all internal/built in functions
 */
public abstract class InternalFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;

  /**
   * Wrapper for main function evaluation. Calls eval0 which will implement actual function evaluation. Eval function
   * implements logging, and get stopwatch.
   */
  @Override
  public Value eval(EvalPath exprPath, Value[] parameters, AppianScriptContext constrainedScriptContext) throws ScriptException {
    // The stopwatch is started right before eval0, so the time covers only the subclass
    // evaluation. If eval0 throws, the exception propagates and nothing is recorded.
    Stopwatch stopwatch = new Stopwatch();
    Value functionResult = eval0(exprPath, parameters, constrainedScriptContext);
    long expressionDurationMs = stopwatch.measureMillis();
    LogRecorder logRecorder = constrainedScriptContext.getExpressionEnvironment().getLogRecorder();

    // Data is recorded only when the recorder supports it. The same duration is passed for both
    // duration arguments.
    if (logRecorder.isLogRecorderSupported()) {
      logRecorder.recordData(new ExpressionLoggingData(name, ExpressionType.APPIAN_FUNCTION, expressionDurationMs, expressionDurationMs, exprPath, constrainedScriptContext));
    }
    return functionResult;
  }

  public abstract Value eval0(EvalPath p, Value[] parameters, AppianScriptContext constrainedScriptContext) throws ScriptException;

  /**
   * Returns null instead of throwing when the array is null or too short. For example, with two
   * parameters, index 2 gives null. The index must be non-negative.
   */
  public Value getFunctionParameter(Value[] parameters, int parameterIndex) {
    if (parameters != null && parameters.length > parameterIndex) {
      return parameters[parameterIndex];
    }
    return null;
  }

  /**
   * A value counts as null when the reference is null, its payload is null, or it is flagged null.
   * For list types, an empty payload array also counts, which relies on list payloads being
   * Object[].
   */
  public static boolean isValueNull(Value value) {
    if (value == null){
      return true;
    }
    if (value.getType().isListType()){
      return value.getValue() == null || value.isNull() || ((Object[])value.getValue()).length == 0;
    }
    return value.getValue() == null || value.isNull();
  }
}
