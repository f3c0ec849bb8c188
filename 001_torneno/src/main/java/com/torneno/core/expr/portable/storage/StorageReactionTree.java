/*
 * Storage for ReactionTree values, flagged as an l-value reaction tree type and reporting
 * REACTION_TREE as its non-serializable type. A single shared instance is used, with
 * StorageReactionTreeArray as its array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.util.ByteProcessingOutputStream;

import java.util.Optional;

public final class StorageReactionTree
    extends StorageAtom<ReactionTree> 
{
  private static final long serialVersionUID = 1L;

  private static final StorageReactionTree INSTANCE = new StorageReactionTree();

  public static StorageReactionTree getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageReactionTreeArray getArrayStorage() {
    return StorageReactionTreeArray.getInstance();
  }

  private StorageReactionTree() {
    super();
  }

  @Override
  public Class getStorageClass() {
    return ReactionTree.class;
  }

  @Override
  public boolean isInstance(final Object o) {
    return o instanceof ReactionTree;
  }

  @Override
  public ReactionTree[] newArray(final int size) {
    return size != 0 ? new ReactionTree[size] : EMPTY_ARRAY;
  }

  /**
   * Package-visible so StorageReactionTreeArray.getDefault can return this same empty array.
   */
  static final ReactionTree[] EMPTY_ARRAY = new ReactionTree[0];

  private static final int MEMORY_WEIGHT = 1;

  @Override
  public long getMemoryWeight(final ReactionTree storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public boolean isLValueReactionTreeType() {
    return true;
  }

  @Override
  public ReactionTree fromTypedValueStorage(final Type<ReactionTree> expectedType, final Object typedValueStorage) {
    return null;
  }

  @Override
  public Object toTypedValueStorage(Type<ReactionTree> expectedType, Object storageValue) {
    return null;
  }

  @Override
  public ReactionTree deepCopyOf(final ReactionTree object) {
    // Returns the same instance, so the "copy" and the original share one tree and any change to
    // it shows through both.
    return object;
  }

  @Override
  public void writeBytesOfValue(final ByteProcessingOutputStream outputStream, final Type<ReactionTree> type, final ReactionTree value) { 
    // The byte form is only the toString text, so two trees whose text matches produce identical
    // bytes.
    outputStream.writeString(value.toString());
  }

  /**
   * Returns a present Optional of REACTION_TREE for every value, whatever the tree holds.
   */
  @Override
  public Optional<Type> getNonSerializableType(final ReactionTree value, final Type<ReactionTree> type) {
    return Optional.of(Type.REACTION_TREE);
  }
}
