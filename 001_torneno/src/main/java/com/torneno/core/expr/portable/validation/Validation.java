/*
 * Contract for validating an evaluated value at an evaluation path with caller-supplied state,
 * plus checking for and removing the validator tied to a document handle.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

public interface Validation {

  public Value validate(Value value, AppianScriptContext evalContext, EvalPath path, Object state);

  void unregister(Long documentHandle);

  boolean hasValidator(Long documentHandle);

}
