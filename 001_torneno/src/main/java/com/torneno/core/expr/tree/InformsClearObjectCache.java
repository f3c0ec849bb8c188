package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/**
 * Used to indicate if TypeService object cache should be cleared after a tree is evaluated.
 */

@Deprecated

public interface InformsClearObjectCache {
  public abstract boolean getClearObjectCache();

  /**
   * Trees that do not implement this interface always clear the cache. Only implementers can opt
   * out.
   */
  public static boolean shouldClearCacheForTree(Tree tree) {
    boolean shouldClearCache = true;
    if (tree instanceof InformsClearObjectCache) {
      InformsClearObjectCache clearCacheTree = (InformsClearObjectCache) tree;
      shouldClearCache = clearCacheTree.getClearObjectCache();
    }
    return shouldClearCache;
  }

}
