/*
 * An expression function that accepts no arguments and returns, as a string value, the text form
 * of the evaluation path where it is called.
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

public class EvalPathAppianInternal extends Function {
  public static final String FN_NAME = "evalpath_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 0, 0);
    // The result is just evalPath.toString(), so its format follows EvalPath.
    return Type.STRING.valueOf(evalPath.toString());
  }
}
