package com.torneno.exprdesigner;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exceptions.KeyNotFoundException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a parse model from its root: down along a path of child keys and 1-based indexes, and back
 * up again. It remembers every model on the way, so moving up needs no parent links.
 */
public class ParseModelNavigator<T extends ParseModel> {

  /**
   * The models from the root (first) to the current one (last).
   */
  private final List<T> trail;

  public ParseModelNavigator(T root) {
    Preconditions.checkNotNull(root, "The root parse model must not be null.");
    trail = new ArrayList<>();
    trail.add(root);
  }

  private ParseModelNavigator(List<T> trail) {
    this.trail = new ArrayList<>(trail);
  }

  /**
   * A navigator at the same place as the given one, which moves independently of it.
   */
  public static <T extends ParseModel> ParseModelNavigator<T> newInstance(ParseModelNavigator<T> navigator) {
    return new ParseModelNavigator<>(navigator.trail);
  }

  /**
   * Moves down from the current model along the path, one child key or 1-based index at a time.
   * When a step has no child, the navigator stays where it was.
   */
  @SuppressWarnings("unchecked")
  public void navigateDown(Object[] path) throws KeyNotFoundException {
    List<T> steps = new ArrayList<>();
    T current = getCurrent();
    for (Object key : path) {
      current = (T) current.getChild(key);
      steps.add(current);
    }
    trail.addAll(steps);
  }

  /**
   * Moves up the given number of levels; moving above the root throws IllegalArgumentException.
   */
  public void navigateUp(int levels) {
    Preconditions.checkArgument(levels >= 0 && levels <= getNavigationDepth(),
        "Cannot navigate up %s levels from depth %s.", levels, getNavigationDepth());
    for (int i = 0; i < levels; i++) {
      trail.remove(trail.size() - 1);
    }
  }

  public T getCurrent() {
    return trail.get(trail.size() - 1);
  }

  public T getNavigationRoot() {
    return trail.get(0);
  }

  public boolean isAtRoot() {
    return trail.size() == 1;
  }

  /**
   * How many levels below the root the current model is; 0 at the root.
   */
  public int getNavigationDepth() {
    return trail.size() - 1;
  }
}
