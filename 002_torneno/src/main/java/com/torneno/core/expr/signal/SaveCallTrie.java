/*
 * Map from EvalPath to values, stored as a trie. Each path's getPath list is flattened, nested
 * lists included, into a sequence of segments, and each segment selects a child node. Null is
 * never stored, so a null node value means absent, and size counts the nodes that hold values.
 * Besides ordinary lookups, the trie offers shortest- and longest-prefix searches along a path.
 * values, entrySet, keySet and containsValue are unsupported.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Hybrid of eval path map/memory of where we have been and what we have already done.
 *
 * <p>A trie keyed by the flattened segments of an EvalPath; each node may hold a value.
 */

final class SaveCallTrie<V> implements Map<EvalPath, V> {
  
  /**
   * The root holds the value for a path that flattens to no segments.
   */
  private final SaveCallTrieNode root = new SaveCallTrieNode();
  
  private int size = 0;
  
  @Override
  public int size() {
    return size;
  }

  @Override
  public boolean isEmpty() {
    return size == 0;
  }
  
  @Override
  public boolean containsKey(Object path) {
    Preconditions.checkNotNull(path);
    SaveCallTrieNode matchingNode = getNodeAt((EvalPath) path);
    // A node that exists only as an interior step of a longer path is not a key unless it holds a
    // value.
    return (matchingNode != null && matchingNode.hasValue());
  }

  @Override
  public boolean containsValue(Object value) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public V put(EvalPath path, V value) {
    Preconditions.checkNotNull(path);
    // Null values are rejected because a null node value is how absence is represented.
    Preconditions.checkNotNull(value);
    List<Object> segments = flatten(path.getPath());
    SaveCallTrieNode currentNode = root;
    for (Object segment : segments) {
      currentNode = currentNode.produceChild(segment);
    }
    V oldValue = currentNode.getValue();
    currentNode.setValue(value);
    // Size grows only when the node had no value; replacing an existing value leaves the size
    // unchanged.
    if (oldValue == null) {
      size++;
    }
    return oldValue;
  }

  @Override
  public void putAll(Map<? extends EvalPath, ? extends V> map) {
    for (Entry<? extends EvalPath, ? extends V> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public V get(Object path) {
    Preconditions.checkNotNull(path);
    EvalPath evalPath = (EvalPath) path;
    SaveCallTrieNode matchingNode = getNodeAt(evalPath);
    if (matchingNode == null) {
      return null;
    } else {
      return matchingNode.getValue();
    }
  }

  @Override
  public V remove(Object path) {
    EvalPath evalPath = (EvalPath) path;
    List<Object> segments = flatten(evalPath.getPath());
    SaveCallTrieNode deepestSignificantNode = root;
    // Tracks the deepest node on the path that must survive removal, meaning one holding a value
    // or having more than one child, along with the segment leading out of it. The chain below
    // that point exists only for this key. Example: with only [a,b,c] stored, root stays the
    // significant node and segment a is popped, dropping the whole chain.
    Object insignificantSegment = segments.isEmpty() ? null : segments.get(0);
    SaveCallTrieNode currentNode = root;
    for (Object segment : segments) {
      if (currentNode.hasValue() || currentNode.numChildren() > 1) {
        deepestSignificantNode = currentNode;
        insignificantSegment = segment;
      }
      currentNode = currentNode.getChild(segment);
      if (currentNode == null) {
        return null;
      }
    }
    V oldValue = currentNode.getValue();
    // The chain is pruned only when the target node is a leaf. A node with children keeps its
    // place and just loses its value.
    if (currentNode.numChildren() == 0) {
      deepestSignificantNode.popChild(insignificantSegment);
    }
    currentNode.setValue(null);
    if (oldValue != null) {
      size--;
    }
    return oldValue;
  }

  public V findShortestPrefix(EvalPath path) {
    Preconditions.checkNotNull(path);
    List<Object> segments = flatten(path.getPath());
    // The root's value is a prefix of every path, so it wins immediately.
    V valueOfRoot = root.getValue();
    if (valueOfRoot != null) {
      return valueOfRoot;
    }
    SaveCallTrieNode currentNode = root;
    for (Object segment : segments) {
      currentNode = currentNode.getChild(segment);
      if (currentNode == null) {
        return null;
      }
      V valueOfCurrentNode = currentNode.getValue();
      if (valueOfCurrentNode != null) {
        return valueOfCurrentNode;
      }
    }
    return null;
  }

  public V findLongestPrefix(EvalPath path) {
    Preconditions.checkNotNull(path);
    List<Object> segments = flatten(path.getPath());
    SaveCallTrieNode currentNode = root;
    // Starts with the root's value, which may be null, and replaces it with each deeper non-null
    // value until the path leaves the trie.
    V longestMatch = root.getValue();
    for (Object segment : segments) {
      currentNode = currentNode.getChild(segment);
      if (currentNode == null) {
        break;
      }
      V currentValue = currentNode.getValue();
      if (currentValue != null) {
        longestMatch = currentValue;
      }
    }
    return longestMatch;
  }

  @Override
  public Collection<V> values() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<Map.Entry<EvalPath, V>> entrySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<EvalPath> keySet() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    root.setValue(null);
    root.children.clear();
    size = 0;
  }
  
  private SaveCallTrieNode getNodeAt(EvalPath path) {
    List<Object> segments = flatten(path.getPath());
    SaveCallTrieNode currentNode = root;
    for (Object segment : segments) {
      currentNode = currentNode.getChild(segment);
      if (currentNode == null) {
        return null;
      }
    }
    return currentNode;
  }
  
  private static Stream<Object> flattenToStream(List<?> list) {
    // Recursively flattens nested lists, so [a,[b,c]] yields segments a, b, c, and paths that
    // differ only in nesting map to the same node.
    return list.stream().flatMap(item -> (item instanceof List) ? flattenToStream((List<?>) item) : Stream.of(item));
  }
  
  private static List<Object> flatten(List<?> list) {
    return flattenToStream(list).collect(Collectors.toList());
  }
  
  private final class SaveCallTrieNode {
    
    private V value;
    private final HashMap<Object, SaveCallTrieNode> children = new HashMap<>();

    private SaveCallTrieNode produceChild(Object segment) {
      SaveCallTrieNode child = getChild(segment);
      if (child != null) {
        return child;
      }
      SaveCallTrieNode newChild = new SaveCallTrieNode();
      children.put(segment, newChild);
      return newChild;
    }

    private SaveCallTrieNode getChild(Object segment) {
      return children.get(segment);
    }

    private SaveCallTrieNode popChild(Object segment) {
      return children.remove(segment);
    }
    
    private boolean hasChild(Object segment) {
      return children.get(segment) != null;
    }
    
    private int numChildren() {
      return children.size();
    }
    
    private boolean hasValue() {
      return value != null;
    }

    private V getValue() {
      return value;
    }

    private void setValue(V value) {
      this.value = value;
    }

  }
  
}
