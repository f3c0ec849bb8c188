package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;

/**
 * Supplies a Referable for a script context, and reports whether a valid one exists in that
 * context.
 */
public interface ReferableProvider {
  Referable getReferable(AppianScriptContext context);
  boolean isValidReferable(AppianScriptContext context);
}
