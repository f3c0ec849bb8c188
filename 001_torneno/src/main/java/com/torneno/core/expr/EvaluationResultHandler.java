/*
 * Callback told when a function-call tree at an eval path succeeds with a result or fails with an
 * error.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

public interface EvaluationResultHandler 
{
  void onEvalSuccessful(Tree fnCallTree, EvalPath evalPath, Value result);

  void onEvalFailure(Tree fnCallTree, EvalPath evalPath, Throwable e);

  boolean getIsInsideSysRule();
}
