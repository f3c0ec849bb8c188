package com.torneno.exprdesigner;

import com.google.common.base.Preconditions;

/**
 * Adds the new node to a list, above or below the item at the path. With no root model, the new
 * node becomes the root.
 */
public class UpdateParseModelAddStrategy extends BaseUpdateParseModelStrategy {
  @Override
  public EagerParseModel updateParseModel(UpdateParseModelParameters parameters) {
    Preconditions.checkNotNull(parameters, "parameters input must not be null.");
    EagerParseModel root = parameters.getRootNode();
    EagerParseModel node = Preconditions.checkNotNull(parameters.getUpdateNode(), "The node to add must not be null.");
    if (root == null) {
      node.updatePath(new Object[0]);
      return node;
    }
    Object[] path = parameters.getPath();
    EagerParseModel parent = nodeAt(root, parentPath(path));
    int position = positionIn(parent, path);
    if (parameters.getOperation() == UpdateParseModelOperation.ADD_BELOW) {
      position++;
    }
    appendedTokens(node);
    parent.getChildrenList().add(position, node);
    tidyList(parent);
    return root;
  }
}
