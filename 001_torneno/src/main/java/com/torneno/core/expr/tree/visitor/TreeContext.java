package com.torneno.core.expr.tree.visitor;

import com.torneno.core.expr.Tree;

/**
 * What a tree visitor knows about where a tree stands within the tree being visited.
 */
public interface TreeContext {

  /**
   * The context of the child at the given index of a tree in this context.
   */
  TreeContext childTreeContext(Tree childTree, int childTreeIndex, String keyword);

  /**
   * Whether this is the context of the tree the visit started from.
   */
  boolean isTopMostTreeContext();
}
