/*
 * Base for lens levels holding several protocol keys addressed by position, each with its own type
 * and key value.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;

public abstract class LensLevelVector extends LensLevel {
  public abstract int size();

  @Override
  public abstract Type getType();

  public abstract Type getType(int index);

  public abstract DataProtocolKey[] getKey();

  public abstract DataProtocolKey getKey(int index);

  public abstract Object getKeyValueAt(int index);

  /**
   * Checks each position in order and throws on the first key that still has requested indices
   * while its type is not STRING; a size of zero passes.
   */
  @Override
  public void validateKeyRequestsHandled() {
    final int size = size();
    for (int i = 0; i < size; i++) {
      if (getKey(i).hasRequestedIndices() && !Type.STRING.equals(getType(i))) {
        throw new DataProtocolRuntimeException("Not all request indices handled for [" + getKey(i) + "]");
      }
    }
  }
}
