package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;

/**
 * Lets a visitor step in before a tree node is evaluated, either keeping the normal argument
 * values by returning null or supplying replacement values.
 */
public interface VisitorBefore extends Visitor {

  /**
   * Before the tree has been evaluated we allow the visitor to adjust the values that we
   * will use in the evaluation.
   *
   * @param acontext Evaluation context
   *
   * @param tree Tree about to be evaluated
   * @param values Values that will be passed to the eval() method if allowed
   *
   * @return <code>null</code> to allow the node to be evaluated normally, or an array of
   *         values that the visitor will pass back to the node on it's eval()
   */
  public Value[] before(AppianScriptContext acontext, Tree tree, Value<?>[] values);

}
