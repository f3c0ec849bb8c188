/*
 * Wraps a built-in Function for a!spy. It takes keywords and default parameters from the wrapped
 * function, and it routes each call so that the call is recorded before being passed on.
 * Positional calls go through the inherited eval; keyworded calls are recorded here and then
 * evaluated with their keywords.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class SpyBuiltInFunction extends SpyFunction {

  public SpyBuiltInFunction(Function function, Id functionId) {
    super(function, functionId);
  }

  @Override
  public String[] getKeywords() {
    return ((Function)function).getKeywords();
  }

  @Override
  protected Value[] getDefaultParameters() {
    return ((Function)function).getDefaultParameters();
  }

  @Override
  Value evalKeywordedEvaluable(EvalPath evalPath, String[] keywords, Value[] value,
      AppianScriptContext context) throws ScriptException {
    // Positional calls are allowed only when the wrapped function takes no keywords; otherwise the
    // call fails before anything is recorded.
    if (keywords == null) {
      if (function.supportsKeywords()) {
        throw new ExpressionRuntimeException(
            String.format("a!spy does not support calling keyworded function %s positionally.", functionId));
      } else {
        return eval(evalPath, value, context);
      }
    } else {
      recordEvalDataInContext(context, keywords, value);
      return function.eval(evalPath, keywords, value, context);
    }
  }

  @Override
  boolean supportsKeywords(Evaluable function) {
    return function.supportsKeywords();
  }
}
