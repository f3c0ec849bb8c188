/*
 * Builds a tree from a flat map of eval paths to values and converts it into a nested dictionary
 * Value. The constructor treats one path as the node, looks up its value, and recursively builds a
 * child node for each of that path's shallowest strict descendants found in the map. Each node
 * rescans the whole map, so building costs one full pass per node. toValue then walks the built
 * tree depth first, passes each stored value through the caller's function and nests the children
 * as a list.
 */
package com.torneno.core.expr;

import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the flat map of EvalPath=>value into a recursive tree that more closely matches the structure of the
 * nested components. Each node in this tree has a common set of fields that can be converted to a recursive Value.
 */
public class EvalPathTree<T>
{
  private static final Logger LOG = LoggerFactory.getLogger(EvalPathTree.class);

  private EvalPath evalPath;
  private T nodeValue;
  private List<EvalPathTree> children;

  public EvalPathTree(Map<EvalPath, T> evalPathToValue, EvalPath evalPath)
  {
    // Null when the map has no entry for this path, for example a root path that only prefixes
    // other keys; toValue still passes that null to the caller's function.
    nodeValue = evalPathToValue.get(evalPath);
    this.evalPath = evalPath;

    int minLength = Integer.MAX_VALUE;
    children = new ArrayList<>();

    List<Map.Entry<EvalPath, T>> directChildren = new ArrayList<>();
    Map<EvalPath, T> foundChildren = new HashMap<>();

    for (Map.Entry<EvalPath, T> entry : evalPathToValue.entrySet())
    {
      EvalPath entryKey = entry.getKey();
      // Only strict descendants count; the equals check keeps a node from listing itself as its
      // own child.
      if (entryKey.startsWith(evalPath) && !entryKey.equals(evalPath))
      {
        foundChildren.put(entryKey, entry.getValue());

        int entryKeySize = entryKey.size();

        // The shallowest descendants become the children. Under [a], the keys [a,b], [a,c] and
        // [a,b,d] have sizes 2, 2 and 3, so the minimum is 2 and [a,b] and [a,c] are kept, while
        // [a,b,d] is reached later through [a,b].
        if (minLength == entryKeySize)
        {
          directChildren.add(entry);
        }
        else if (minLength > entryKeySize)
        {
          minLength = entryKeySize;
          directChildren.clear();
          directChildren.add(entry);
        }
      }
    }

    if (!directChildren.isEmpty())
    {
      for (Map.Entry<EvalPath, T> entry : directChildren)
      {
        EvalPathTree childNode = new EvalPathTree(evalPathToValue, entry.getKey());
        children.add(childNode);
      }
    }
    else if (!foundChildren.isEmpty())
    {
      LOG.debug("Found children but there are no direct children.");
    }
  }

  public Value<?> toValue(Function<T, Value<?>> nodeToValue)
  {
    Value<?> childrenValue;
    if (children.isEmpty())
    {
      // A leaf gets a NULL-typed value here, not an empty list.
      childrenValue = Type.NULL.valueOf(null);
    }
    else
    {
      childrenValue =
          Type.LIST_OF_VARIANT.valueOf(children.stream()
                                               .map(node -> new Variant(node.toValue(nodeToValue)))
                                               .toArray(size -> new Variant[size]));
    }

    return DictionaryBuilder.builder()
                            .add("evalPath", Type.STRING.valueOf(evalPath.toString()))
                            .add("value", nodeToValue.apply(nodeValue))
                            .add("children", childrenValue)
                            .buildValue();
  }
}
