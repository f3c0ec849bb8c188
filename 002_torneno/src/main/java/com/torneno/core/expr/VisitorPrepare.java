package com.torneno.core.expr;

/**
 * Lets a visitor rewrite a node's child trees before the node is prepared. Returning null keeps
 * the children unchanged.
 */
public interface VisitorPrepare extends Visitor {

  /**
   * Before the tree has been prepared we allow the visitor to adjust the contents
   * That is, we give the prepare method a chance to alter the contents of the tree(s)
   * before preparing.
   *
   * @param acontext Application and parse context
   * @param tree Tree to be prepared
   * @param children Children of the tree, that is, values that the node requires
   *
   * @return The new values to use, or a null value to not make any change.
   */
  public Tree[] prepare(AppianScriptContext acontext, Tree tree, Tree[] children);

}
