/*
 * Exception thrown by assertequals when normalized values differ. It keeps the expected and actual
 * values alongside the wrapped AssertionError so callers can read both.
 */
package com.torneno.core.expr.server.fn.test;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.Objects;

public class AppianComparisonFailure extends ExpressionRuntimeException {
  private final Value expected;
  private final Value actual;

  public AppianComparisonFailure(AssertionError e, Value expected, Value actual) {
    super(e);
    this.expected = expected;
    this.actual = actual;
  }

  /**
   * Same as the other constructor, but it also passes an explicit message to the superclass.
   */
  public AppianComparisonFailure(AssertionError e, String message, Value expected, Value actual) {
    super(e, message);
    this.expected = expected;
    this.actual = actual;
  }

  public Value getActual() {
    return this.actual;
  }

  public Value getExpected() {
    return this.expected;
  }

  @Override
  public int hashCode() {
    // Hashes only the two values; equals also requires them to match, so equal objects keep equal
    // hashes.
    return Objects.hash(this.actual, this.expected);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || !(obj instanceof AppianComparisonFailure)) {
      return false;
    }
    AppianComparisonFailure other = (AppianComparisonFailure) obj;
    return super.equals(other) &&
           Objects.equals(this.actual, other.actual) &&
           Objects.equals(this.expected, other.expected);
  }
}
