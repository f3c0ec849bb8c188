/*
 * Vector lens level covering a contiguous run of integer keys from a minimum up to an exclusive
 * maximum. Nothing is stored per element: each element's protocol key is built on demand by
 * appending its absolute index to one base key, and every element shares the scalar element type
 * of the list type.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;

public class LensLevelKeyArrayVector<T extends Integer> extends LensLevelVector {
  private final DataProtocolKey keyBase;
  private final boolean hasRequestedIndices;
  private final int keyMinValueInclusive;
  private final int keyMaxValueExclusive;
  private final Type keyScalarType;
  private final Type keyListType;
  private final int size;

  public LensLevelKeyArrayVector(
    final int keyMinValueInclusive, final int keyMaxValueExclusive,
    final Type keyListType, final DataProtocolKey keyBase) {
    if (keyListType == null) {
      throw new NullPointerException("keyListType");
    }
    if (keyBase == null) {
      throw new NullPointerException("keyBase");
    }
    // Equal bounds are allowed and give an empty level of size zero.
    if (keyMaxValueExclusive < keyMinValueInclusive) {
      throw new IllegalArgumentException("keyMaxValueExclusive cannot be less than keyMinValueInclusive");
    }
    this.keyListType = keyListType;
    this.keyScalarType = keyListType.typeOf();
    this.keyMinValueInclusive = keyMinValueInclusive;
    this.keyMaxValueExclusive = keyMaxValueExclusive;
    this.size = keyMaxValueExclusive - keyMinValueInclusive;
    this.keyBase = keyBase;
    // Taken once from the base key and reported for the whole level.
    this.hasRequestedIndices = keyBase.hasRequestedIndices();
  }

  @Override
  public boolean hasRequestedIndices() {
    return hasRequestedIndices;
  }

  @Override
  public int size() {
    return size;
  }

  /**
   * Indices are relative to the minimum, so valid values run from 0 to size minus 1; with bounds 5
   * and 8 the size is 3, index 3 throws and index 2 is accepted.
   */
  private void validateIndex(final int index, final String operation) {
    if (index >= keyMaxValueExclusive - keyMinValueInclusive) {
      throw new DataProtocolRuntimeException("Invalid index above maximum for " + operation + " [" + index + "]");
    }
    if (index < 0) {
      throw new DataProtocolRuntimeException("Invalid index below minimum for " + operation + " [" + index + "]");
    }
  }

  @Override
  public Type getType(final int index) {
    validateIndex(index, "getType");
    return keyScalarType;
  }

  @Override
  public Type getType() {
    return keyListType;
  }

  @Override
  public DataProtocolKey[] getKey() {
    final int size = size();
    // Builds a fresh array on every call by deriving each key in turn.
    final DataProtocolKey[] keys = new DataProtocolKey[size];
    for (int i = 0; i < size; i++) {
      keys[i] = getKey(i);
    }
    return keys;
  }

  @Override
  public DataProtocolKey getKey(final int index) {
    validateIndex(index, "getKey");
    // Shifts back to the absolute value: with minimum 5, index 2 appends 7 to the base key.
    return keyBase.appendIndex(index + keyMinValueInclusive);
  }

  @Override
  public Integer getKeyValueAt(final int index) {
    return keyMinValueInclusive + index;
  }

  public int getKeyMinValueInclusive() {
    return keyMinValueInclusive;
  }

  public int getKeyMaxValueExclusive() {
    return keyMaxValueExclusive;
  }

  @Override
  public String toString() {
    // Shows the inclusive last value, so bounds 5 and 8 print as 5 ... 7.
    return "[keyArray: " + keyMinValueInclusive + " ... " + (keyMaxValueExclusive - 1) + " of " + keyScalarType + "]";
  }
}
