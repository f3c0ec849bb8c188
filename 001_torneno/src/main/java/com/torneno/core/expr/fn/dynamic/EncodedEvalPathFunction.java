/*
 * Returns the current eval path as a string encoded through the context.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the current eval path as a coded string.
 */
public class EncodedEvalPathFunction extends Function {

  public static final String FN_NAME = "encodedEvalPath";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // The argument count is never checked, so any arguments are accepted and ignored.
    return Type.STRING.valueOf(evalPath.toCodedString(context));
  }
}
