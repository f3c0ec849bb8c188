/*
 * Runs an expression through the internal evalwithcontext function inside a reevaluation-metrics
 * window and returns the metrics snapshot instead of the expression's result. For the duration of
 * the call, the top-level context's performance log context has "/eval" appended, so "x" becomes
 * "x/eval". The finally block restores it whether or not evaluation throws.
 */
package com.torneno.core.expr.server.fn.ruledesigner;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;

public class ExpressionRuleProfileFunction extends Function {
  private static final long serialVersionUID = 1L;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    AppianScriptContextTop topContext = context.getAppianTopParent();
    String previousPerformanceLogContext = topContext.setPerformanceLogContext(topContext.getPerformanceLogContext() + "/eval");

    EvalWithContextAppianInternal evalWithContext = new EvalWithContextAppianInternal();
    try {
      EvaluationEnvironment.getReevaluationMetrics().onReevaluationStart("expressionrule");
      evalWithContext.eval(evalPath, value, context);
      // The snapshot is taken before the finally block calls onReevaluationEnd, so it reflects the
      // evaluation while the window is still open; the evaluated value itself is discarded.
      return EvaluationEnvironment.getReevaluationMetrics().getSnapshot().toValue();
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().onReevaluationEnd("expressionrule");
      topContext.setPerformanceLogContext(previousPerformanceLogContext);
    }
  }
}
