/*
 * Storage for VariableConfig objects held as is, exposed as one shared instance paired with
 * StorageVariableConfigArray. Typed-value conversion in both directions keeps a VariableConfig and
 * turns anything else, null included, into null instead of throwing. Copying returns the same
 * reference, each non-null value weighs 1, and byte output uses the hashCode.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.tree.VariableConfig;
import com.torneno.core.util.ByteProcessingOutputStream;

public final class StorageVariableConfig extends StorageAtom<VariableConfig> {
  private static final long serialVersionUID = 1L;

  private static final StorageVariableConfig INSTANCE = new StorageVariableConfig();

  public static StorageVariableConfig getInstance() {
    return INSTANCE;
  }

  private StorageVariableConfig() {}

  @Override
  public StorageArray getArrayStorage() {
    return StorageVariableConfigArray.getInstance();
  }

  @Override
  public Class<VariableConfig> getStorageClass() {
    return VariableConfig.class;
  }

  @Override
  public boolean isInstance(Object storageValue) {
    return storageValue instanceof VariableConfig;
  }

  /**
   * Shared empty array so that newArray(0) never allocates.
   */
  static final VariableConfig[] EMPTY_ARRAY = new VariableConfig[0];
  
  @Override
  public VariableConfig[] newArray(int length) {
    return length != 0 ? new VariableConfig[length] : EMPTY_ARRAY;
  }

  private static final int MEMORY_WEIGHT = 1;

  @Override
  public long getMemoryWeight(VariableConfig storageValue) {
    return storageValue == null ? 0 : MEMORY_WEIGHT;
  }

  @Override
  public VariableConfig toTypedValueStorage(Type<VariableConfig> type, Object storageValue) {
    // A value of any other class becomes null here rather than raising a conversion error.
    return storageValue instanceof VariableConfig ? ((VariableConfig) storageValue) : null;
  }

  @Override
  public VariableConfig fromTypedValueStorage(Type<VariableConfig> type, Object typedValueStorage) {
    return typedValueStorage instanceof VariableConfig ? ((VariableConfig) typedValueStorage) : null;
  }

  @Override
  public VariableConfig deepCopyOf(VariableConfig object) {
    // Deep copy shares the reference, so the config is never duplicated.
    return object;
  }
  
  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream byteStream, Type<VariableConfig> type, VariableConfig value) {
    // The variable config is identified by its hash code
    byteStream.writeInt(value.hashCode());
  }
}
