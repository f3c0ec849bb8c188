/*
 * Extends Error, so catch (Exception) handlers do not intercept it.
 */
package com.torneno.core.expr.signal;

public class SignalIntegrityViolation extends Error {
  public SignalIntegrityViolation(String errorMessage) {
    super(errorMessage);
  }
}
