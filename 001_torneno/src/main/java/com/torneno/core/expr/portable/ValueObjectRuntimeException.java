package com.torneno.core.expr.portable;

/**
 * Thrown when a {@link ValueObject} cannot convert a value.
 */
@SuppressWarnings("serial")
public class ValueObjectRuntimeException extends RuntimeException {
  /**
   * Both message and cause go to RuntimeException; the cause may be any Exception.
   */
  public ValueObjectRuntimeException(String msg, Exception e) {
    super(msg, e);
  }
}
