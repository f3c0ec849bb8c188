/*
 * Base class for built-in functions. It times each call to the subclass's eval0 and reports the
 * elapsed milliseconds, with the function name, to the expression data collector. It also has
 * helpers for reading a parameter by position and for deciding whether a value counts as null.
 */
package com.torneno.core.expr.a;

import com.torneno.common.monitoring.AggregatedDataCollectorProvider;
import com.torneno.common.monitoring.AggregatedDataCollectorType;
import com.torneno.common.monitoring.ExpressionAggregatedDataCollector;
import com.torneno.common.monitoring.ExpressionLoggingData;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * Extends Function to record the evaluation time of each call with the expression data collector.
 *
 */
public abstract class InternalFunction extends Function {

  private static final long serialVersionUID = 1L;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // Timing covers only eval0. If eval0 throws, the stop and record steps are skipped and no data
    // is recorded for that call.
    Stopwatch stopwatch = new Stopwatch();
    final Value functionResult = eval0(evalPath, value, context);
    stopwatch.stop();
    AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.EXPRESSION)
        .recordData(new ExpressionLoggingData(
        name, ExpressionAggregatedDataCollector.ExpressionType.FUNCTION, stopwatch.getTimeMs()));
    return
        functionResult;
  }

  public abstract Value eval0(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException;


  /**
   * Gets the function parameter at the given index, or null if fewer values were passed.
   * 
   * @param values
   * @param param
   * @return Value[param], or null
   */
  public Value getFunctionParameter(Value[] values, int param) {
    // Returns null for a null array or an index past its end. For example, with two values and
    // param 2, the length check fails and null is returned.
    if (values != null && values.length > param) {
      return values[param];
    }
    return null;
  }

  public static boolean isValueNull(Value value) {
    if (value == null) return true;

    // For list types, an empty array also counts as null. This assumes a list value holds an
    // Object[], since it is cast to one.
    if (value.getType().isListType()) {
      return value.getValue() == null || value.isNull() || ((Object[]) value.getValue()).length == 0;
    }
    return value.getValue() == null || value.isNull();
  }
}
