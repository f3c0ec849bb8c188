/*
 * Unchecked exception built from a message, optionally with a cause, both handed straight to
 * RuntimeException.
 */
package com.torneno.core.expr;

public final class InvalidAnnotationRuntimeException extends RuntimeException {
  public InvalidAnnotationRuntimeException(final String msg) {
    super(msg);
  }

  public InvalidAnnotationRuntimeException(final String msg, final Throwable cause) {
    super(msg, cause);
  }
}
