package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Trie that keeps track of inactive eval path prefixes by comparing the path keys.
 * Each node holds one key of a path, and each value should be unique among the children of that node.
 * A leaf node marks the end of an inactive prefix; every path starting with that prefix is inactive.
 */
final class InactiveEvalPathTrie {

  /**
   * The root holds a null key, and a null key never matches in getChildIndex, so lookups start at
   * the root's children. An empty trie has a leaf root.
   */
  private TrieNode<Object> root;

  InactiveEvalPathTrie() {
    root = new TrieNode<>(null);
  }

  /**
   * Adds the given prefix to the trie.
   *
   * The trie is walked key by key along the prefix. If the last key of the prefix already exists, its node is
   * pruned so that it becomes a leaf. If a key is missing, the rest of the prefix is created as a chain of new
   * nodes, unless the node reached so far is already a leaf (a shorter prefix already covers this one).
   */
  public void addPrefix(EvalPath pathPrefix) {
    List<Object> evalPath = pathPrefix.getPath();
    TrieNode<Object> current = root;

    for (int i = 0; i < evalPath.size(); i++) {
      // Keys are matched with equals(). A null key never matches an existing node.
      TrieNode child = current.findChild(evalPath.get(i));
      // If the prefix is the full path, then just prune it
      if (i == evalPath.size() - 1 && child != null) {
        // Clearing the children drops any longer prefixes stored below, since this shorter prefix
        // now covers them. For example, with [a,b,c] stored, adding [a,b] leaves b as a leaf.
        child.prune();
        break;
      } else if (child != null) {
        // If an earlier key was found and current is already a leaf, the remaining keys find no
        // child and nothing is added. An empty path adds nothing.
        current = child;
      } else if (i == 0 || !current.isLeaf()) {
        // A leaf parent is already an inactive prefix, so nothing is added below it
        for (int j = i; j < evalPath.size(); j++) {
          TrieNode newNode = new TrieNode<>(evalPath.get(j));
          current.addChild(newNode);
          current = newNode;
        }
        return;
      }
    }
  }

  /**
   * Try to remove a given eval path prefix from the trie.
   *
   * The trie is walked the same way as in addPrefix(), keeping a stack of the visited ancestors.
   * If the last key of the prefix is found, it is removed from its parent's children, and then every ancestor
   * that has no children left is removed from its own parent as well.
   *
   * Returns true if the prefix was found and removed, false otherwise.
   */
  public boolean removePrefix(EvalPath pathPrefix) {
    List<Object> evalPath = pathPrefix.getPath();
    TrieNode current = root;
    Deque<TrieNode> nodes = new ArrayDeque<>();

    for (int i = 0; i < evalPath.size(); i++) {
      TrieNode child = current.findChild(evalPath.get(i));
      // If the path is found, start by removing the current node from the children of its parent, then start
      // removing ancestors if they have no children left
      if (i == evalPath.size() - 1 && child != null) {
        // This removes the whole subtree under the last key, including any longer prefixes below
        // it.
        current.removeChild(evalPath.get(i));
        int pathIndex = i;
        // The stack holds the parent of current, so pathIndex steps back one key per pop. For
        // example, with [a,b], b is removed from a; if a is then empty, root pops and a is
        // removed. The root itself is never removed.
        while (current.isLeaf() && current != root) {
          current = nodes.pop();
          pathIndex--;
          current.removeChild(evalPath.get(pathIndex));
        }
        return true;
      } else if (child != null) {
        // If a found node is not the last node on the path, then add its parent to the ancestors Deque
        nodes.push(current);
        current = child;
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Returns true if the node reached by following the given eval path as far as possible through the trie
   * is a leaf, i.e. the path starts with an inactive prefix.
   */
  public boolean matches(EvalPath path) {
    // An empty trie has a leaf root, which would otherwise make every path match.
    if (root.isLeaf()) {
      return false;
    }
    TrieNode current = root;
    List<Object> evalPath = path.getPath();

    // The walk stops at the first missing key. For example, with [a,b] stored, [a,b,c] matches,
    // but [a] and [a,x] end on the non-leaf a and do not match.
    for (int i = 0; i < evalPath.size(); i++) {
      TrieNode child = current.findChild(evalPath.get(i));
      if (child == null) {
        break;
      } else {
        current = child;
      }
    }
    return current.isLeaf();
  }

  @Override
  public String toString() {
    return printTrie(root, new StringBuilder(), "").toString();
  }

  /**
   * Each level of depth indents by two more spaces.
   */
  private StringBuilder printTrie(TrieNode<Object> node, StringBuilder out, String prefix) {
    out.append(prefix + node);
    for (TrieNode<Object> child : node.children) {
      out.append("\n");
      printTrie(child, out, prefix + "  ");
    }
    return out;
  }

  private static class TrieNode<T> {

    T value;
    ArrayList<TrieNode<T>> children;

    public TrieNode(T value) {
      this.value = value;
      this.children = new ArrayList<>(4);
    }

    public void addChild(TrieNode<T> child) {
      children.add(child);
    }

    private int getChildIndex(T value) {
      if (value != null) {
        for (int i = 0; i < children.size(); i++) {
          if (value.equals(children.get(i).value)) {
            return i;
          }
        }
      }
      return -1;
    }

    public TrieNode findChild(T value) {
      int index = getChildIndex(value);
      if (index >= 0) {
        return children.get(index);
      }
      return null;
    }

    public boolean removeChild(T value) {
      int index = getChildIndex(value);
      if (index >= 0) {
        children.remove(index);
        return true;
      }
      return false;
    }

    public boolean isLeaf() {
      return children.isEmpty();
    }

    public void prune() {
      children.clear();
    }

    @Override
    public String toString() {
      return "[value=" + value + ", children=" + children.size() + "]";
    }
  }
}
