/*
 * Wraps a custom function for a!spy; it reports no keywords and no default parameters, and it
 * accepts only positional calls.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class SpyPluginFunction extends SpyFunction {
  public SpyPluginFunction(Evaluable function, Id functionId) {
    super(function, functionId);
  }

  @Override
  public String[] getKeywords() {
    return new String[0];
  }

  @Override
  protected Value[] getDefaultParameters() {
    return new Value[0];
  }

  @Override
  Value evalKeywordedEvaluable(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException {
    // Positional calls go through the inherited eval, which records and delegates; any keyworded
    // call is rejected without being recorded.
    if (keywords == null) {
      return eval(evalPath, value, context);
    }
    throw new ExpressionRuntimeException(
        String.format("a!spy does not support calling custom function %s with keywords.", functionId));
  }

  @Override
  boolean supportsKeywords(Evaluable function) {
    return false;
  }
}
