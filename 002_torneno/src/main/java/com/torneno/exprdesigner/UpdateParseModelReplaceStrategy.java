package com.torneno.exprdesigner;

import com.google.common.base.Preconditions;

/**
 * Puts the new node, as it is, in the place of the node at the path (the root when the path is
 * empty).
 */
public class UpdateParseModelReplaceStrategy extends BaseUpdateParseModelStrategy {
  @Override
  public EagerParseModel updateParseModel(UpdateParseModelParameters parameters) {
    Preconditions.checkNotNull(parameters, "parameters input must not be null.");
    EagerParseModel root = Preconditions.checkNotNull(parameters.getRootNode(), "Root node must not be null.");
    EagerParseModel node = Preconditions.checkNotNull(parameters.getUpdateNode(), "The new node must not be null.");
    Object[] path = parameters.getPath() == null ? new Object[0] : parameters.getPath();
    if (path.length == 0) {
      node.updatePath(root.getPath());
      return node;
    }
    EagerParseModel parent = nodeAt(root, parentPath(path));
    replaceChild(parent, nodeAt(root, path), prepare(node, nodeAt(root, path)));
    if (parent.getChildrenList() != null) {
      tidyList(parent);
    } else {
      parent.updatePath(parent.getPath());
    }
    return root;
  }

  /**
   * The node as it goes in the place of the old one.
   */
  protected EagerParseModel prepare(EagerParseModel node, EagerParseModel old) {
    return node;
  }
}
