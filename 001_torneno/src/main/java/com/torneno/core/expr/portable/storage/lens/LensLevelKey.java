/*
 * Scalar lens level reached through one key: it stores the key value, its type and the resulting
 * protocol key exactly as passed in, and reports them unchanged.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;

public class LensLevelKey<T> extends LensLevelScalar {
  private final T keyValue;
  private final Type keyType;
  private final DataProtocolKey key;

  public LensLevelKey(final T keyValue, final Type keyType, final DataProtocolKey key) {
    this.key = key;
    this.keyValue = keyValue;
    this.keyType = keyType;
  }

  @Override
  public Type getType() {
    return keyType;
  }

  @Override
  public T getKeyValue() {
    return keyValue;
  }

  @Override
  public DataProtocolKey getKey() {
    return key;
  }

  @Override
  public String toString() {
    // Prints as key: type: value @ protocol key.
    return "[key: " + keyType + ": " + keyValue + " @ " + key + "]";
  }
}
