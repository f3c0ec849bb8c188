/*
 * Returns the client feature settings for the current context as an expression value by asking the
 * settings provider of the context's expression environment; arguments are neither read nor
 * counted.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class GetClientFeaturesAppianInternal extends PublicFunction {

  public static final String FN_NAME = "getClientFeatures_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    return context.getExpressionEnvironment().getSettingsProvider().getClientFeatures(context).toValue();
  }

}
