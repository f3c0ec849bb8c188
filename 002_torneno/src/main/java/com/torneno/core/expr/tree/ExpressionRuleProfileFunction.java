/*
 * Runs an expression through the eval-with-context function only to measure it: the evaluation
 * result is discarded, and a snapshot of the reevaluation metrics gathered under the
 * "expressionrule" label is returned instead. While it runs, "/eval" is appended to the top
 * context's performance log context, so "/rule" becomes "/rule/eval".
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.dynamic.EvalWithContextAppianInternal;
import com.torneno.sail.ReevaluationMetrics;

import com.torneno.core.expr.exceptions.ScriptException;

public class ExpressionRuleProfileFunction extends Function {

  private static final long serialVersionUID = 1L;

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Append to the performance log context, restored afterwards
    AppianScriptContextTop topContext = context.getAppianTopParent();
    String previousPerformanceLogContext = topContext.setPerformanceLogContext(topContext.getPerformanceLogContext()
        + "/eval");
    EvalWithContextAppianInternal evalWithContext = new EvalWithContextAppianInternal();
    try {
      ReevaluationMetrics.onReevaluationStart("expressionrule");
      evalWithContext.eval(evalPath, value, context);
      // The return value is computed before the finally block runs, so the snapshot is read while
      // the metrics run started above is still open.
      return ReevaluationMetrics.getSnapshot().toValue();
    } finally {
      ReevaluationMetrics.onReevaluationEnd("expressionrule");
      topContext.setPerformanceLogContext(previousPerformanceLogContext);
    }
  }

}
