package com.torneno.core.expr.reaction;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

/**
 * The context and eval path a save's value expression is evaluated in.
 */
final class EffectiveContext {

  private final AppianScriptContext appianScriptContext;
  private final EvalPath evalPath;

  EffectiveContext(AppianScriptContext appianScriptContext, EvalPath evalPath) {
    this.appianScriptContext = appianScriptContext;
    this.evalPath = evalPath;
  }

  AppianScriptContext getAppianScriptContext() {
    return appianScriptContext;
  }

  EvalPath getEvalPath() {
    return evalPath;
  }
}
