/*
 * Root lens level that records the lens's base key and its type.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;

public class LensLevelBase extends LensLevelScalar {
  private final Type keyType;
  private final DataProtocolKey key;

  public LensLevelBase(final Type keyType, final DataProtocolKey key) {
    this.keyType = keyType;
    this.key = key;
  }

  @Override
  public Type getType() {
    return keyType;
  }

  @Override
  public DataProtocolKey getKey() {
    return key;
  }

  /**
   * The base level has no key value of its own, so this always throws a
   * DataProtocolRuntimeException.
   */
  @Override
  public Object getKeyValue() {
    throw new DataProtocolRuntimeException("Cannot getKeyValue for base");
  }

  @Override
  public String toString() {
    // Shows only the type, since there is no key value to print.
    return "[base: " + keyType + "]";
  }
}
