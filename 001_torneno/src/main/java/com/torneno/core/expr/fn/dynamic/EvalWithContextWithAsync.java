package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;

/**
 * A version of {@link EvalWithContextAppianInternal} that evaluates the passed expression
 * with an evaluation path that _allows_ async plug-ins. The caller pairs
 * binding names with values relative to the caller context.
 */
public class EvalWithContextWithAsync extends EvalWithContextAppianInternal {

  public static final String FN_NAME = "evalwithcontext_withasync";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  protected EvalPath getEvalPath(EvalPath evalPath) {
    // Clears the inside-system-rule flag but, unlike the parent, leaves async enabled.
    return evalPath.clearInsideSystemRule();
  }

  /**
   * Limited to system callers because, unlike its parent, it leaves async enabled.
   */
  @Override
  public boolean isSystemOnly() {
    return true;
  }

}
