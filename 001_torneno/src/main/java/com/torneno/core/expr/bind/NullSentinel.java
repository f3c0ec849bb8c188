/*
 * Marker stored in place of null; all instances are equal and hash to 0.
 */
package com.torneno.core.expr.bind;

import java.io.Serializable;

final class NullSentinel implements Serializable {
  static final long serialVersionUID = 1L;
  
  public NullSentinel() {
  }
  
  public int hashCode() {
    return 0;
  }
  
  public boolean equals(Object o) {
    return o instanceof NullSentinel;
  }
}
