/*
 * Implements Validation with no effect: the value comes back unchanged, unregister does nothing,
 * and no prototype is reported as having a validator.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

public class MinimalValidation implements Validation {
  @Override
  public Value validate(Value value, AppianScriptContext asc, EvalPath evalPath, Object originalSaveInto) {
    return value;
  }

  @Override
  public void unregister(Long prototypeId) {
  }
  
  @Override
  public boolean hasValidator(Long prototypeId) {
    return false;
  }
}
