/*
 * Returns the user agent from the context environment's settings provider as an expression value,
 * after check(value, 0, 0) rejects any call that passes arguments.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class GetUserAgentAppianInternal extends PublicFunction {

  public static final String FN_NAME = "getUserAgent_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 0, 0);
    return context.getExpressionEnvironment().getSettingsProvider().getUserAgent().toValue();
  }
}
