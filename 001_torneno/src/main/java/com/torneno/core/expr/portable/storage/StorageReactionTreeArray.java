/*
 * Array storage for ReactionTree[] that mirrors StorageReactionTree: a singleton with
 * StorageReactionTree as its component, that class's shared empty array as its default, the same
 * l-value reaction tree flag, and LIST_OF_REACTION_TREE reported as its non-serializable type.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.reaction.ReactionTree;

import java.util.Optional;

public final class StorageReactionTreeArray extends StorageArray<ReactionTree> {

  private static final long serialVersionUID = 1L;

  private static final StorageReactionTreeArray INSTANCE = new StorageReactionTreeArray();

  public static StorageReactionTreeArray getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageReactionTree getComponentStorage() {
    return StorageReactionTree.getInstance();
  }

  private StorageReactionTreeArray() {
    super();
  }

  @Override
  public Class getStorageClass() {
    return ReactionTree[].class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof ReactionTree[];
  }

  @Override
  public ReactionTree[][] newArray(int size) {
    // Allocates only the outer array; each inner slot starts as null.
    return new ReactionTree[size][];
  }

  @Override
  public ReactionTree[] getDefault() {
    return StorageReactionTree.EMPTY_ARRAY;
  }

  @Override
  public boolean isLValueReactionTreeType() {
    return true;
  }
  
  /**
   * Returns a present Optional for any array, including an empty or null one.
   */
  @Override
  public Optional<Type> getNonSerializableType(final ReactionTree[] value, final Type<ReactionTree[]> type) {
    return Optional.of(Type.LIST_OF_REACTION_TREE);
  }
}
