package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

/**
 * Handler for evaluation results. Any necessary final calculations can be done here.
 * Does not modify the evaluation result.
 *
 */
public interface EvaluationResultHandler {
  /**
   * When evaluation is successful
   */
  void onEvalSuccessful(Tree tree, EvalPath evalPath, Value result);

  /**
   * When evaluation is NOT successful
   */
  void onEvalFailure(Tree tree, EvalPath evalPath, Throwable t);
  
  /**
   * On a successful evaluation of a queued write, via {@link AppianScriptContext#save(String, Value, SaveRequestOptions)} .
   */
  void onEvalSaveComplete(Tree tree, EvalPath evalPath, SaveRequest saveRequest);
}
