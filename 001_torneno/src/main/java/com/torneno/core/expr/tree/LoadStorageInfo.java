package com.torneno.core.expr.tree;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

/**
 * What a let function learns when it sets up the managed storage of its load() variables: the
 * key of its storage, the eval path that points at the storage, and whether the storage was
 * created by this evaluation.
 */
public final class LoadStorageInfo {

  private final Value<String> managedStorageKey;
  private final EvalPath evalPath;
  private final boolean newlyInitialized;

  public LoadStorageInfo(Value<String> managedStorageKey, EvalPath evalPath, boolean newlyInitialized) {
    this.managedStorageKey = managedStorageKey;
    this.evalPath = evalPath;
    this.newlyInitialized = newlyInitialized;
  }

  public Value<String> getManagedStorageKey() {
    return managedStorageKey;
  }

  public EvalPath getEvalPath() {
    return evalPath;
  }

  public boolean isNewlyInitialized() {
    return newlyInitialized;
  }
}
