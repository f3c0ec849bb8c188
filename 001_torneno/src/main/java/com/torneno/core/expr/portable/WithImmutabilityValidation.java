package com.torneno.core.expr.portable;

/**
 * Whether a new Value registers its storage for the immutability checks.
 */
public enum WithImmutabilityValidation {
  ENABLED,
  DISABLED
}
