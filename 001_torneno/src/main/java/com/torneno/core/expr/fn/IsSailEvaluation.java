package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Internal function used for determining if expression is being evaluated as a SAIL evaluation.
 */
public class IsSailEvaluation extends PublicFunction {
  public static final String FN_NAME = "isSailEvaluation_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The result is a boolean built from 1 or 0. Arguments are neither counted nor read.
    if (context.isSailEvaluation()) {
      return Type.BOOLEAN.valueOf(1);
    }
    return Type.BOOLEAN.valueOf(0);
  }
}
