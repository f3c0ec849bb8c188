package com.torneno.exprdesigner;

import com.google.common.base.Preconditions;

/**
 * Removes the node at the path from its parent: an item from a list, a keyworded argument from
 * its call.
 */
public class UpdateParseModelDeleteStrategy extends BaseUpdateParseModelStrategy {
  @Override
  public EagerParseModel updateParseModel(UpdateParseModelParameters parameters) {
    Preconditions.checkNotNull(parameters, "parameters input must not be null.");
    EagerParseModel root = Preconditions.checkNotNull(parameters.getRootNode(), "Root node must not be null.");
    Object[] path = parameters.getPath();
    EagerParseModel parent = nodeAt(root, parentPath(path));
    EagerParseModel node = nodeAt(root, path);
    if (parent.getChildrenList() != null) {
      parent.getChildrenList().remove(indexOf(parent.getChildrenList(), node));
      tidyList(parent);
    } else {
      parent.getChildrenMap().values().removeIf(child -> child == node);
      parent.updatePath(parent.getPath());
    }
    return root;
  }
}
