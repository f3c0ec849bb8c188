package com.torneno.core.expr;

import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * Captures the value of nodes with children and maps them by their {@link EvalPath}.
 *
 * @param <T> the type of value associated with each node.
 */
public class EvalPathTree<T> {

  private static final Logger LOG = Logger.getLogger(EvalPathTree.class);

  private EvalPath path;
  private T nodeValue;
  private List<EvalPathTree> children;

  /**
   * Produces a tree of paths and values.
   *
   * @param paths all paths this tree will contain
   * @param currentPath start of the tree
   */
  public EvalPathTree(Map<EvalPath, T> paths, EvalPath currentPath) {
    // The node value is null when currentPath is not itself a key.
    this.nodeValue = paths.get(currentPath);
    this.path = currentPath;

    // Only track the shortest nested paths as direct children. If we hit something shorter, clear this list and start new.
    int minimumPathSizeOfNestedChild = Integer.MAX_VALUE;
    this.children = Lists.newArrayList();

    List<Map.Entry<EvalPath, T>> nestedChildren = Lists.newArrayList();
    Map<EvalPath, T> descendents = Maps.newHashMap();

    for (Map.Entry<EvalPath, T> key : paths.entrySet()) {
      if (key.getKey().startsWith(currentPath) && !key.getKey().equals(currentPath)) {//Ignore entries not nested in this tree, and ignore the current path itself
        descendents.put(key.getKey(), key.getValue());
        // Direct children are the shortest strict descendants. Under [1] with keys [1 2], [1 3]
        // and [1 2 5], the children are [1 2] and [1 3], and [1 2 5] is reached through [1 2].
        // Without [1 2] as a key, [1 2 5] would be dropped.
        if (minimumPathSizeOfNestedChild == key.getKey().getPath().size()) {
          nestedChildren.add(key);
        } else if (minimumPathSizeOfNestedChild > key.getKey().getPath().size()) {
          minimumPathSizeOfNestedChild = key.getKey().getPath().size();
          nestedChildren.clear();
          nestedChildren.add(key);
        }
      }
    }

    // Recurse into direct children; descendents without direct children are only logged.
    if (!nestedChildren.isEmpty()) {
      for (Map.Entry<EvalPath, T> child : nestedChildren) {
        // Each child rescans the whole map, so building the tree costs roughly nodes times
        // entries.
        EvalPathTree childNode = new EvalPathTree(paths, child.getKey());
        children.add(childNode);
      }
    } else if (!descendents.isEmpty()) {
        //Not reached in practice: every descendent is also collected as a direct child candidate.
        LOG.debug("Found children but there are no direct children.");
    }
  }

  /**
   * Generates a dictionary value from all evalPath to result pairs captured in this Tree
   *
   * @param nodeToValue for each value in the node, function to map to Value.
   * @return the appian {@link Value} this Tree represents
   */
  public Value<?> toValue(Function<T, Value<?>> nodeToValue) {
    // The children field contains the direct children. Since Variants hold one item, wrap each child
    Value<?> childrenValue;
    if (children.isEmpty()) {
      // A leaf encodes its children as null, not as an empty list.
      childrenValue = Type.NULL.valueOf(null);
    } else {
      childrenValue = Type.LIST_OF_VARIANT.valueOf(this.children.stream()
          .map(child -> new Variant(child.toValue(nodeToValue)))
          .toArray(Variant[]::new));
    }

    // Each node becomes a dictionary with evalPath (bracketed string), value, and children.
    return DictionaryBuilder.builder()
        .add("evalPath", Type.STRING.valueOf(path.toString()))
        .add("value", nodeToValue.apply(nodeValue))
        .add("children", childrenValue)
        .buildValue();
  }

}
