package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

/**
 * Supplies a Referable for a script context at an eval path, and reports whether a valid one exists in that
 * context.
 */
public interface ReferableProvider {
  Referable getReferable(AppianScriptContext context, EvalPath evalPath);
  boolean isValidReferable(AppianScriptContext context);
}
