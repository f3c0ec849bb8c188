package com.torneno.exprdesigner;

import com.torneno.exceptions.KeyNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What the parse model changes share: finding a node and its parent by path, and keeping the
 * separators between the items of a list and the paths of the nodes right after a change.
 */
abstract class BaseUpdateParseModelStrategy implements UpdateParseModelStrategy {
  static final String SEPARATOR = ",";

  static EagerParseModel nodeAt(EagerParseModel root, Object[] path) {
    ParseModelNavigator<EagerParseModel> navigator = new ParseModelNavigator<>(root);
    try {
      navigator.navigateDown(path);
    } catch (KeyNotFoundException e) {
      throw new IllegalArgumentException("No parse model is at the path " + Arrays.toString(path), e);
    }
    return navigator.getCurrent();
  }

  static Object[] parentPath(Object[] path) {
    if (path == null || path.length == 0) {
      throw new IllegalArgumentException("The root parse model has no parent.");
    }
    return Arrays.copyOf(path, path.length - 1);
  }

  /**
   * The zero-based position in its list parent of the node at the path.
   */
  static int positionIn(EagerParseModel parent, Object[] path) {
    Object last = path[path.length - 1];
    if (!(last instanceof Integer) || parent.getChildrenList() == null) {
      throw new IllegalArgumentException("The parse model at " + Arrays.toString(path) + " is not an item of a list.");
    }
    int position = (Integer) last - 1;
    if (position < 0 || position >= parent.getChildrenList().size()) {
      throw new IllegalArgumentException("Index is invalid: " + last + ". Paths are 1-based.");
    }
    return position;
  }

  /**
   * Puts the node in the place of the old one in the parent, under the same key or position.
   */
  static void replaceChild(EagerParseModel parent, EagerParseModel oldChild, EagerParseModel newChild) {
    if (parent.getChildrenList() != null) {
      parent.getChildrenList().set(indexOf(parent.getChildrenList(), oldChild), newChild);
    } else {
      for (Map.Entry<String, EagerParseModel> entry : parent.getChildrenMap().entrySet()) {
        if (entry.getValue() == oldChild) {
          entry.setValue(newChild);
        }
      }
    }
    newChild.setElementType(oldChild.getElementType());
    newChild.setElementName(oldChild.getElementName());
    newChild.setElementIndex(oldChild.getElementIndex());
  }

  /**
   * The position of the node itself in the list (an equal node elsewhere in it does not count).
   */
  static int indexOf(List<EagerParseModel> children, EagerParseModel child) {
    for (int i = 0; i < children.size(); i++) {
      if (children.get(i) == child) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Makes the items of the list parent separated by one separator each (the last has none), and
   * numbers their paths again.
   */
  static void tidyList(EagerParseModel parent) {
    List<EagerParseModel> children = parent.getChildrenList();
    for (int i = 0; i < children.size(); i++) {
      List<String> appended = appendedTokens(children.get(i));
      boolean hasSeparator = appended.stream().anyMatch(token -> token.trim().equals(SEPARATOR));
      if (i < children.size() - 1 && !hasSeparator) {
        appended.add(0, SEPARATOR);
      } else if (i == children.size() - 1 && hasSeparator) {
        appended.removeIf(token -> token.trim().equals(SEPARATOR));
      }
      List<String> prepended = children.get(i).getTokens().get(0);
      if (i > 0 && (prepended.isEmpty() || !prepended.get(0).startsWith(" ") && !prepended.get(0).startsWith("\n"))) {
        prepended.add(0, " ");
      } else if (i == 0) {
        // the space that followed a separator does not go before the first item
        while (!prepended.isEmpty() && prepended.get(0).equals(" ")) {
          prepended.remove(0);
        }
      }
    }
    List<List<String>> tokens = parent.getTokens();
    if (tokens != null && !tokens.isEmpty() && tokens.size() != children.size() + 1) {
      // the tokens kept between the items no longer match them: keep those before the first and
      // after the last
      List<List<String>> segments = new ArrayList<>();
      segments.add(tokens.get(0));
      for (int i = 1; i < children.size(); i++) {
        segments.add(new ArrayList<>());
      }
      segments.add(tokens.get(tokens.size() - 1));
      parent.setTokens(segments);
    }
    parent.updatePath(parent.getPath());
  }

  /**
   * The node's token lists, made so that there is one before and one after it that can be changed.
   */
  static List<String> appendedTokens(EagerParseModel node) {
    List<List<String>> tokens = node.getTokens() == null ? new ArrayList<>() : new ArrayList<>(node.getTokens());
    while (tokens.size() < 2) {
      tokens.add(new ArrayList<>());
    }
    for (int i = 0; i < tokens.size(); i++) {
      tokens.set(i, tokens.get(i) == null ? new ArrayList<>() : new ArrayList<>(tokens.get(i)));
    }
    node.setTokens(tokens);
    return tokens.get(tokens.size() - 1);
  }
}
