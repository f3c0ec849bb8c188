/*
 * Moves a node inside a parse model from a cut location to a point above or below a paste
 * location. updateParseModel checks its inputs and returns the root unchanged when the move would
 * leave the node where it is. Otherwise it confirms the paste parent exists and is a list and
 * finds the cut node and its list parent. It then builds an adjusted deep copy, adds that copy
 * through the add strategy and deletes the original through the delete strategy. Paths are Object
 * arrays whose last element must be an Integer position. The root is changed in place and also
 * returned.
 */
package com.torneno.core.expr.tree;

import com.appian.core.base.Assume;
import com.torneno.exceptions.KeyNotFoundException;
import com.torneno.exprdesigner.EagerParseModel;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.ParseModelNavigator;
import com.torneno.exprdesigner.UpdateParseModelAddStrategy;
import com.torneno.exprdesigner.UpdateParseModelDeleteStrategy;
import com.torneno.exprdesigner.UpdateParseModelOperation;
import com.torneno.exprdesigner.UpdateParseModelParameters;
import com.torneno.exprdesigner.UpdateParseModelStrategy;
import com.torneno.exprdesigner.util.ExpressionTokensIndenter;
import com.torneno.exprdesigner.util.ExpressionTokensService;
import com.google.common.base.Preconditions;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class UpdateParseModelCutPasteStrategy implements UpdateParseModelStrategy {

  /**
   * Message templates filled with String.format or by Guava's %s substitution in the checks below.
   */
  private static final String PATH_CONTAINS_NULL = "Paths must not contain null elements. Received null at index: %d";
  private static final String INVALID_CUT_PATH = "Could not get parse model at cut path: %s";
  private static final String INVALID_PASTE_PATH = "Invalid paste path: %s";
  private static final String PATH_NOT_POSITIONAL = "The cut and paste locations must be positional. Last path item received: %s";
  private static final String CUT_NODE_PARENT_NOT_LIST = "The parent of the cut node must be a list. Received: %s";
  private static final String PASTE_LOCATION_NOT_LIST = "The paste location must be a list. Received: %s";

  /**
   * The token service and the add and delete strategies are created once per instance and reused
   * on every call.
   */
  private final ExpressionTokensService tokenService = ExpressionTokensService.service();
  private final UpdateParseModelAddStrategy addStrategy = new UpdateParseModelAddStrategy();
  private final UpdateParseModelDeleteStrategy deleteStrategy = new UpdateParseModelDeleteStrategy();

  @Override
  public EagerParseModel updateParseModel(UpdateParseModelParameters parameters) {
    Preconditions.checkNotNull(parameters, "parameters input must not be null.");
    UpdateParseModelOperation operation = parameters.getOperation();
    EagerParseModel root = parameters.getRootNode();
    Object[] pastePath = parameters.getPath();
    Object[] cutPath = parameters.getCutPath();

    // Only the two cut-paste operations are accepted; pasteCutNode relies on this when it maps
    // anything but CUT_PASTE_ABOVE to ADD_BELOW.
    Preconditions.checkArgument((operation == UpdateParseModelOperation.CUT_PASTE_ABOVE ||
            operation == UpdateParseModelOperation.CUT_PASTE_BELOW),
        "Operation must be %s or %s",
        UpdateParseModelOperation.CUT_PASTE_ABOVE,
        UpdateParseModelOperation.CUT_PASTE_BELOW);
    Preconditions.checkNotNull(root, "Root node must not be null.");
    Preconditions.checkArgument(pastePath != null && pastePath.length > 0, "Paste path must not be null or empty.");
    Preconditions.checkArgument(cutPath != null && cutPath.length > 0, "Cut path must not be null or empty.");
    // The no-op test runs before the child check, so equal cut and paste paths return the root
    // instead of failing as a paste into itself.
    if (noOperationRequired(pastePath, cutPath, operation)) {
      return root;
    }
    // Rejects a paste path that begins with the cut path, e.g. cut [a, 1] with paste [a, 1, b, 0],
    // since the target would lie inside the node being moved.
    Preconditions.checkArgument(!pathStartsWithOtherPath(pastePath, cutPath), "Cannot paste into a child of the cut node.");

    checkPastePathValidity(root, pastePath);

    ParseModelNavigator<EagerParseModel> navigator = getNavigatorAtCutPath(root, cutPath);
    EagerParseModel cutNode = navigator.getCurrent();
    EagerParseModel cutNodeParent = getParentModel(navigator);
    EagerParseModel cutNodeCopy = createCopyForAddition(cutNode, cutNodeParent);

    // The paste happens before the delete, and the delete path is read from the cut node itself
    // afterwards rather than reusing the given cut path.
    pasteCutNode(operation, root, pastePath, cutNodeCopy);

    deleteNodeAtPath(root, getRelativePathForNode(cutNode, root));

    return root;
  }

  /**
   * Only siblings in the same parent can be no-ops. For example, cut index 2 with CUT_PASTE_ABOVE
   * at index 3 returns true, and so does cut index 2 with CUT_PASTE_BELOW at index 1, because the
   * node would end up back at index 2. Equal indexes also return true.
   */
  private boolean noOperationRequired(Object[] pastePath, Object[] cutPath, UpdateParseModelOperation operation) {
    Object[] pasteParentPath = getParentPath(pastePath);
    Object[] cutParentPath = getParentPath(cutPath);
    if (pathsAreEqual(pasteParentPath, cutParentPath)) {
      int pasteIndex = getLastPathIndex(pastePath);
      int cutIndex = getLastPathIndex(cutPath);
      if (pasteIndex == cutIndex) {
        return true;
      } else if (operation == UpdateParseModelOperation.CUT_PASTE_ABOVE) {
        return pasteIndex == cutIndex + 1;
      } else {
        // operation == UpdateParseModelOperation.CUT_PASTE_BELOW
        return pasteIndex == cutIndex - 1;
      }
    }
    return false;
  }

  /**
   * The last element must be non-null and an Integer; a key there fails the Guava check with an
   * IllegalArgumentException.
   */
  private int getLastPathIndex(Object[] path) {
    int lastIndex = path.length - 1;
    Object lastItem = path[lastIndex];
    Assume.that(lastItem != null, String.format(PATH_CONTAINS_NULL, lastIndex));
    Preconditions.checkArgument(lastItem instanceof Integer, PATH_NOT_POSITIONAL, lastItem);
    return (Integer) lastItem;
  }

  /**
   * True when otherPath is a prefix of path compared with equals; an empty otherPath is a prefix
   * of every path, and a longer otherPath never is.
   */
  private boolean pathStartsWithOtherPath(Object[] path, Object[] otherPath) {
    if (otherPath.length > path.length) {
      return false;
    }
    for (int i = 0; i < otherPath.length; i++) {
      Assume.that(path[i] != null, String.format(PATH_CONTAINS_NULL, i));
      Assume.that(otherPath[i] != null, String.format(PATH_CONTAINS_NULL, i));
      if (!path[i].equals(otherPath[i])) {
        return false;
      }
    }
    return true;
  }

  private boolean pathsAreEqual(Object[] path, Object[] otherPath) {
    // Two empty parent paths count as equal, so two top-level positions are treated as siblings.
    return pathStartsWithOtherPath(path, otherPath) && path.length == otherPath.length;
  }

  private void checkPastePathValidity(EagerParseModel root, Object[] pastePath) {
    ParseModelNavigator<EagerParseModel> navigator = new ParseModelNavigator<>(root);
    // only the path to the parent of the paste location is guaranteed valid until our add/delete strategies are called
    Object[] pasteNodeParentPath = getParentPath(pastePath);
    try {
      // A KeyNotFoundException on the parent path is rethrown as an IllegalArgumentException that
      // shows the parent path.
      navigator.navigateDown(pasteNodeParentPath);
    } catch (KeyNotFoundException e) {
      throw new IllegalArgumentException(String.format(INVALID_PASTE_PATH, Arrays.toString(pasteNodeParentPath)), e);
    }
    EagerParseModel pasteParentNode = navigator.getCurrent();
    if (!pasteParentNode.isList()) {
      throw new IllegalArgumentException(String.format(PASTE_LOCATION_NOT_LIST, pasteParentNode.getSubtypes()));
    }
  }

  private ParseModelNavigator<EagerParseModel> getNavigatorAtCutPath(EagerParseModel root, Object[] cutPath) {
    ParseModelNavigator<EagerParseModel> navigator = new ParseModelNavigator<>(root);
    try {
      navigator.navigateDown(cutPath);
    } catch (KeyNotFoundException e) {
      throw new IllegalArgumentException(String.format(INVALID_CUT_PATH, Arrays.toString(cutPath)), e);
    }
    return navigator;
  }

  /**
   * The navigator is moved up one level in place, so afterwards it points at the parent rather
   * than the cut node.
   */
  private EagerParseModel getParentModel(ParseModelNavigator<EagerParseModel> navigator) {
    Preconditions.checkNotNull(navigator, "The navigator must not be null");
    Preconditions.checkArgument(!navigator.isAtRoot(), "Cannot get the parent parse model if the navigator is at its root.");
    navigator.navigateUp(1);
    EagerParseModel cutNodeParent = navigator.getCurrent();
    if (!cutNodeParent.isList()) {
      throw new IllegalArgumentException(String.format(CUT_NODE_PARENT_NOT_LIST, cutNodeParent.getSubtypes()));
    }
    return cutNodeParent;
  }

  private Object[] getParentPath(Object[] path) {
    // Commons Lang returns a new array without the last element, e.g. [x, 0, 3] gives [x, 0]; a
    // one-element path gives an empty array.
    return ArrayUtils.remove(path, path.length - 1);
  }

  /**
   * The copy is deep so the original stays in the tree until it is deleted. When the source is its
   * parent's last child, the copy's appended whitespace tokens are removed.
   */
  private EagerParseModel createCopyForAddition(EagerParseModel source, EagerParseModel sourceParent) {
    EagerParseModel copy = source.deepCopy();
    clearPath(copy);
    reduceIndentation(copy, sourceParent);
    if (sourceParent.isLastChild(source)) {
      tokenService.removeAppendedWhitespace(copy.getAppendedTokens());
    }
    return copy;
  }

  private void clearPath(EagerParseModel node) {
    // Passes the copy's full path length so dropPathBeginning removes the whole path.
    node.dropPathBeginning(node.getPath().length);
  }

  private void reduceIndentation(EagerParseModel node, EagerParseModel sourceParent) {
    ExpressionTokensIndenter indenter = new ExpressionTokensIndenter(node);
    // If the parent reads four characters of indentation, the amount removed is four plus
    // DEFAULT_INDENT_AMOUNT.
    int sourceIndentation = ExpressionTokensIndenter.readIndentation(sourceParent).length() +
        ExpressionTokensIndenter.DEFAULT_INDENT_AMOUNT;
    indenter.reduceIndent(sourceIndentation);
  }

  private Object[] getRelativePathForNode(EagerParseModel node, EagerParseModel relativeTo) {
    Object[] nodeAbsolutePath = node.getPath();
    // Strips the root's path prefix, e.g. node path [a, b, 2] with root path [a] gives [b, 2].
    return Arrays.copyOfRange(nodeAbsolutePath, relativeTo.getPath().length, nodeAbsolutePath.length);
  }

  private void pasteCutNode(UpdateParseModelOperation operation, EagerParseModel root, Object[] pastePath, EagerParseModel cutNodeCopy) {
    // Translates the cut-paste operation into the matching add operation and delegates the
    // insertion to the add strategy at the caller's paste path.
    UpdateParseModelParameters addParameters = UpdateParseModelParameters.create()
        .setOperation(operation == UpdateParseModelOperation.CUT_PASTE_ABOVE ?
            UpdateParseModelOperation.ADD_ABOVE :
            UpdateParseModelOperation.ADD_BELOW)
        .setRootNode(root)
        .setPath(pastePath)
        .setUpdateNode(cutNodeCopy);
    addStrategy.updateParseModel(addParameters);
  }

  private void deleteNodeAtPath(EagerParseModel root, Object[] deletePath) {
    // Builds a DELETE request at the given root-relative path and leaves the removal itself to the
    // delete strategy.
    UpdateParseModelParameters deleteParameters = UpdateParseModelParameters.create()
        .setOperation(UpdateParseModelOperation.DELETE)
        .setRootNode(root)
        .setPath(deletePath);
    deleteStrategy.updateParseModel(deleteParameters);
  }
}
