/*
 * Vector lens level whose elements are listed explicitly in three parallel arrays: key values,
 * their types and the protocol keys they were read from. The constructor rejects null arrays,
 * arrays of differing length, and a mix of keys with and without requested indices, so the whole
 * level reports one requested-indices flag.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;

public class LensLevelKeyVector<T> extends LensLevelVector {
  private final T[] keyValue;
  private final Type[] keyType;
  private final DataProtocolKey[] key;
  private final boolean hasRequestedIndices;

  public LensLevelKeyVector(final T[] keyValue, final Type[] keyType, final DataProtocolKey[] key) {
    if (keyValue == null) {
      throw new NullPointerException("keyValue");
    }
    if (keyType == null) {
      throw new NullPointerException("keyType");
    }
    if (key == null) {
      throw new NullPointerException("key");
    }
    if (keyValue.length != keyType.length) {
      throw new IllegalArgumentException("keyValue.length [" + keyValue.length
          + "] must match keyType.length [" + keyType.length + "]");
    }
    if (keyValue.length != key.length) {
      throw new IllegalArgumentException("keyValue.length [" + keyValue.length
          + "] must match key.length [" + key.length + "]");
    }
    // The arrays are kept without copying, so later changes by the caller show through this level.
    this.keyValue = keyValue;
    this.keyType = keyType;
    this.key = key;
    int hasIndices = 0;
    int hasNoIndices = 0;
    // Counts both kinds of key: three keys with requested indices give true, two with and one
    // without throw, and an empty array gives false.
    for (DataProtocolKey check : key) {
      if (check.hasRequestedIndices()) {
        hasIndices++;
      }
      else {
        hasNoIndices++;
      }
    }
    hasRequestedIndices = hasIndices > 0;
    if (hasRequestedIndices && hasNoIndices > 0) {
      throw new DataProtocolRuntimeException("Inconsistent requested indices");
    }
  }

  @Override
  public boolean hasRequestedIndices() {
    return hasRequestedIndices;
  }

  @Override
  public int size() {
    return key.length;
  }

  @Override
  public Type getType(final int index) {
    return keyType[index];
  }

  @Override
  public Type getType() {
    // Merges the element types through Condense.condenseType and wraps the result as a list type.
    return Condense.condenseType(keyType).listOf();
  }

  @Override
  public DataProtocolKey[] getKey() {
    // Returns the internal array itself rather than a copy.
    return key;
  }

  @Override
  public DataProtocolKey getKey(final int index) {
    return key[index];
  }

  @Override
  public T getKeyValueAt(final int index) {
    return keyValue[index];
  }

  @Override
  public String toString() {
    final int length = keyValue.length;
    final StringBuilder sb = new StringBuilder();
    sb.append("[keyVector: ");
    for (int i = 0; i < length; i++) {
      if (i > 0) {
        sb.append(", ");
      }
      // Prints each element as type: value @ key, separated by commas.
      sb.append(keyType[i] + ": " + keyValue[i] + " @ " + key[i]);
    }
    sb.append(']');
    return sb.toString();
  }
}
