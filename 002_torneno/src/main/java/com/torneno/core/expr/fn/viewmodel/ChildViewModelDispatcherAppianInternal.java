/*
 * Expression function that takes exactly seven arguments, unwraps each to its runtime value and
 * passes them, in argument order, as ViewModelCreatorParameters to the shared
 * ChildViewModelDispatcher.
 */
package com.torneno.core.expr.fn.viewmodel;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;

import com.torneno.core.expr.exceptions.ScriptException;

public class ChildViewModelDispatcherAppianInternal extends Function {
  public static final String FN_NAME = "designView_childViewModelDispatcher_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, 7, 7);
    // Positions map one-to-one onto the constructor's parameters, so callers must supply the
    // arguments in that order.
    ViewModelCreatorParameters parameters = new ViewModelCreatorParameters(
        value[0].getRuntimeValue(),
        value[1].getRuntimeValue(),
        value[2].getRuntimeValue(),
        value[3].getRuntimeValue(),
        value[4].getRuntimeValue(),
        value[5].getRuntimeValue(),
        value[6].getRuntimeValue()
    );
    return ChildViewModelDispatcher.getInstance()
        .dispatch(evalPath, context, parameters);
  }
}
