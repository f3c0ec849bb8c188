/*
 * Mutable holder for an expression evaluation context: a context id, which may stay null until
 * set, and a recursive flag that defaults to false.
 */
package com.torneno.core.expr;

public class AnalyticsExpressionEvaluationContext implements ExpressionEvaluationContext {

  private Long ContextId;
  private boolean recursive;

  public void setContextId(Long contextId) {
    this.ContextId = contextId;
  }

  public Long getContextId() {
    return this.ContextId;
  }

  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }

  public boolean isRecursive() {
    return this.recursive;
  }
}
