package com.torneno.sail;

import com.torneno.core.expr.reaction.ReactionFunctionProvider;

import javax.transaction.TransactionManager;

/**
 * Evaluates the reactions of a user interface within the transactions of the transaction manager.
 */
public class TransactionalEvaluatorImpl implements TransactionalEvaluator {
  private final TransactionManager transactionManager;
  private final ReactionFunctionProvider reactionFunctionProvider;

  public TransactionalEvaluatorImpl(TransactionManager transactionManager, ReactionFunctionProvider reactionFunctionProvider) {
    this.transactionManager = transactionManager;
    this.reactionFunctionProvider = reactionFunctionProvider;
  }
}
