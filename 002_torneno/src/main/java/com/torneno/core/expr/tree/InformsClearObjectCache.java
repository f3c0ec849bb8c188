package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/**
 * Allows for transferring instructions on when to clear the object cache for an evaluation.
 */
@Deprecated
public interface InformsClearObjectCache {

  /**
   * @return whether the object cache should be cleared
   */
  boolean getClearObjectCache();

  /**
   * A tree that does not implement this interface defaults to true, so the cache is cleared unless
   * a tree opts out.
   */
  static boolean shouldClearCacheForTree(Tree tree) {
    if (tree instanceof InformsClearObjectCache) {
      InformsClearObjectCache informsClearObjectCache = (InformsClearObjectCache) tree;
      return informsClearObjectCache.getClearObjectCache();
    }
    return true;
  }
}
