/*
 * Static helpers that run an expression string through the shared script engine: in a fresh
 * top-level context, in a context the caller supplies, or with an eval path marked as inside a
 * system rule.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;
import com.google.j2objc.annotations.ObjectiveCName;

public final class ExpressionEvaluator {

  private ExpressionEvaluator() {}

  @ObjectiveCName("evaluateExpression:")
  public static Value<?> eval(String expression) throws Exception {
    // Builds a new top-level context on each call, so nothing reaches this evaluation through the
    // context from earlier calls.
    AppianScriptContext scriptContext = AppianScriptContextBuilder.init().buildTop();
    return evalWithContext(expression, scriptContext);
  }

  @ObjectiveCName("evaluateExpression:withContext:")
  public static Value<?> evalWithContext(String expression, AppianScriptContext appianScriptContext) throws Exception {
    AppianScriptEngine appianScriptEngine = AppianScriptEngine.get();
    return appianScriptEngine.eval(expression, appianScriptContext, false, false);
  }

  @ObjectiveCName("evaluateExpressionInSystemRule:")
  public static Value<?> evalInSystemRule(String expression) throws Exception {
    final AppianScriptContext scriptContext = AppianScriptContextBuilder.init().buildTop();
    final AppianScriptEngine appianScriptEngine = AppianScriptEngine.get();
    return appianScriptEngine.eval(expression, scriptContext, EvalPath.init().insideSystemRule(true));
  }
}
