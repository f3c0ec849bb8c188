/*
 * Represents null as an object: all instances are equal and hash to 0.
 */
package com.torneno.core.expr;

import java.io.Serializable;

final class NullSentinel implements Serializable {
  static final long serialVersionUID = 1L;
  public NullSentinel() {}

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof NullSentinel;
  }
}
