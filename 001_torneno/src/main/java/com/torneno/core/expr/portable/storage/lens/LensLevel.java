package com.torneno.core.expr.portable.storage.lens;

import com.torneno.core.expr.portable.Type;

/**
 * One level of a {@link Lens}: the type found at that level and whether its keys still carry
 * requested indices that a further level has to resolve.
 */
public abstract class LensLevel {
  public abstract Type getType();

  public abstract boolean hasRequestedIndices();

  /**
   * Throws when requested indices remain that no level handled.
   */
  public abstract void validateKeyRequestsHandled();
}
