/*
 * Holds an assertion error as the cause, together with the expected and actual values being
 * compared, so callers can read both back. Equality needs the parent's equality plus matching
 * values.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.portable.Value;

/**
 * A runtime exception that holds an underlying assertion error together with
 * the expected and actual values.
 */

public final class AppianComparisonFailure extends ExpressionRuntimeException {
  private final Value expected;
  private final Value actual;

  public AppianComparisonFailure(AssertionError e, Value expected, Value actual) {
    super(e);
    this.expected = expected;
    this.actual = actual;
  }

  public AppianComparisonFailure(AssertionError e, String message, Value expected, Value actual) {
    super(e, message);
    this.expected = expected;
    this.actual = actual;
  }

  public Value getActual() { return actual; }
  public Value getExpected() { return expected; }

  @Override
  public int hashCode() {
    // The hash uses only the two values, with null counting as 0. For example, an actual hash of 5
    // and an expected hash of 2 give 5 + 17*2 = 39.
    int result = 0;
    int actualHashCode = (actual == null) ? 0 : actual.hashCode();
    int expectedHashCode = (expected == null) ? 0 : expected.hashCode();
    result += actualHashCode;
    result += 17 * expectedHashCode;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || !(obj instanceof AppianComparisonFailure))
      return false;
    AppianComparisonFailure other = (AppianComparisonFailure) obj;
    return super.equals(other) && equals(this.actual, other.actual) && equals(this.expected, other.expected);
  }

  /**
   * Null-aware comparison: two nulls match through the identity check, and a null never matches a
   * non-null.
   */
  private static boolean equals(Object obj1, Object obj2) {
    if (obj1 == obj2)
      return true;
    if (obj1 != null)
      return obj1.equals(obj2);
    return false;
  }
}
