package com.torneno.core.expr.signal;

import com.torneno.core.expr.Tree;

/**
 * Lifted form of a save operator, kept as its own class so that
 * the body of the save operator can be recognized and unwrapped.
 */
final class LiftedSaveOperator extends LiftedSpecialFunction {

  /**
   * Adds no behaviour of its own. The distinct type is what populateSaveChain tests for.
   */
  public LiftedSaveOperator(Tree update, Tree[] args) {
    super(update, args);
  }
}
