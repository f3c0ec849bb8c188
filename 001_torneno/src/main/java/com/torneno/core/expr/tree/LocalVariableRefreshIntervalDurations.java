/*
 * Implements a system function with no parameters that returns the timer interval name map.
 * Async-grid entries are included only when the ASYNC_GRIDS client feature is true for the
 * context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class LocalVariableRefreshIntervalDurations extends Function {

  public static final String FN_NAME = "localVariableRefreshIntervalDurations";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly zero arguments are allowed; passing any argument raises ParameterCountException.
    ParameterCountException.check(value, 0, 0);

    Value<?> includeAsyncGridsValue = context.getExpressionEnvironment().getSettingsProvider().getClientFeatures(context).get("ASYNC_GRIDS");
    // A missing feature value counts as false.
    boolean includeAsyncGrids = (includeAsyncGridsValue != null) ? includeAsyncGridsValue.booleanValue() : false;

    return TimerInterval.getNameMap(includeAsyncGrids);
  }

}
