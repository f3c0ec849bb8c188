package com.torneno.core.expr.portable;

/**
 * The numeric family of a type. The order runs NON < INTEGER < FIXED < DOUBLE < FRACTION <
 * COMPLEX, and a calculation over several values takes the widest class among them.
 */
public enum NumericClass {
  NON(-1), INTEGER(0), FIXED(2), DOUBLE(4), FRACTION(5), COMPLEX(6);

  private final int order;

  NumericClass(final int order) {
    this.order = order;
  }

  /**
   * Keeps the higher class, so INTEGER.widen(DOUBLE) is DOUBLE. On equal order the receiver is
   * returned.
   */
  public NumericClass widen(final NumericClass nc) {
    return (nc.order > order) ? nc : this;
  }
}
