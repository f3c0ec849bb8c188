package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * Used internally to determine if virus scanning feature is enabled
 */
public class VirusScanningFeatureEnabledFunction extends PublicFunction {

  public static final String FN_NAME = "virusscanningfeatureenabled_appian_internal";
  private static final long serialVersionUID = 1L;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {

    boolean virusScanningEnabled = context
        .getExpressionEnvironment()
        .getEvaluatorFeatureTogglesProvider()
        .getFeatureToggles()
        .isVirusScanningEnabled();

    // Returns the shared TRUE or FALSE constant, never a null Value.
    return virusScanningEnabled ? Value.TRUE : Value.FALSE;
  }
}
