/*
 * Records where a monitored evaluation happened: a context, an eval path and a line number, or
 * only an evaluation status id. When only a context is present, getEsId looks the id up through
 * the context's evaluation status service on first use and keeps it in esId.
 */
package com.torneno.core.expr.monitoring;

import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;

public class CallSiteInfo {
  public static final int UNSPECIFIED_LINE_NUMBER = -1;

  final AppianScriptContext context;
  final EvalPath evalPath;
  final int lineNumber;

  /**
   * Not final so that getEsId can fill it in; if the lookup returns null, the next call looks it
   * up again.
   */
  String esId;

  public CallSiteInfo(AppianScriptContext context, EvalPath evalPath, int lineNumber) {
    this.context = context;
    this.evalPath = evalPath;
    this.lineNumber = lineNumber;
  }

  /**
   * Without a context getEsId cannot look anything up, so it returns the given id, and the line
   * number is UNSPECIFIED_LINE_NUMBER.
   */
  public CallSiteInfo(String esId) {
    this.context = null;
    this.evalPath = null;
    this.lineNumber = UNSPECIFIED_LINE_NUMBER;
    this.esId = esId;
  }

  public AppianScriptContext getContext() {
    return context;
  }

  public EvalPath getEvalPath() {
    return evalPath;
  }

  public int getLineNumber() {
    return lineNumber;
  }

  public String getEsId() {
    if(esId == null && context != null) {
      final ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();
      final EvaluationStatusService evaluationStatusService = expressionEnvironment.getEvaluationStatusService();
      final long contextId = context.getId();
      esId = evaluationStatusService.getEsIdByContextId(contextId);
    }
    return esId;
  }
}
