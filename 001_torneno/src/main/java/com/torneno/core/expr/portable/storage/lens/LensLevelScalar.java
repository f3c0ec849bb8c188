/*
 * Base for lens levels that hold a single protocol key. The requested-indices flag comes straight
 * from that key, and validation fails when the key still has requested indices unless the level's
 * type is STRING.
 */
package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolKey;
import com.torneno.core.expr.portable.dataprotocol.DataProtocolRuntimeException;

public abstract class LensLevelScalar extends LensLevel {
  public abstract DataProtocolKey getKey();

  public abstract Object getKeyValue();

  @Override
  public boolean hasRequestedIndices() {
    return getKey().hasRequestedIndices();
  }

  @Override
  public void validateKeyRequestsHandled() {
    if (getKey().hasRequestedIndices() && !Type.STRING.equals(getType())) {
      throw new DataProtocolRuntimeException("Not all request indices handled for [" + getKey() + "]");
    }
  }
}
