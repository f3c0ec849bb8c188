package com.torneno.exprdesigner;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;

/**
 * Moves the item at the path one place up or down in its list; the first item does not move up,
 * nor the last down.
 */
public class UpdateParseModelMoveStrategy extends BaseUpdateParseModelStrategy {
  @Override
  public EagerParseModel updateParseModel(UpdateParseModelParameters parameters) {
    Preconditions.checkNotNull(parameters, "parameters input must not be null.");
    EagerParseModel root = Preconditions.checkNotNull(parameters.getRootNode(), "Root node must not be null.");
    Object[] path = parameters.getPath();
    EagerParseModel parent = nodeAt(root, parentPath(path));
    int position = positionIn(parent, path);
    int other = parameters.getOperation() == UpdateParseModelOperation.MOVE_UP ? position - 1 : position + 1;
    List<EagerParseModel> children = parent.getChildrenList();
    if (other < 0 || other >= children.size()) {
      return root;
    }
    Collections.swap(children, position, other);
    tidyList(parent);
    return root;
  }
}
