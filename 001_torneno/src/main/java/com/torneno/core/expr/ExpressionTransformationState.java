package com.torneno.core.expr;

/**
 * The form an expression's text is in: as a designer writes and reads it (display), or as it is
 * stored and evaluated (stored).
 */
public enum ExpressionTransformationState {
  DISPLAY,
  STORED
}
