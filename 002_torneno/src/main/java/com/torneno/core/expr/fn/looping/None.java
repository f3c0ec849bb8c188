/*
 * Implements the script function named "none" with FN_NAME and FN_ID. eval runs check(p, 2) on the
 * arguments and then delegates to the inherited evaluateList in NONE mode. It passes the first two
 * arguments, TRUE as the fixed boolean value, and the context that getContext builds from position
 * 2 onward.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class None extends BooleanLoopingFunction {

  public final static String FN_NAME = "none";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  public None() {
    super();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] p, AppianScriptContext ctx)
      throws ScriptException {
    check(p, 2);
    return evaluateList(evalPath, Functions.NONE, p[0], p[1], TRUE, getContext(p, 2), ctx);
  }
}
