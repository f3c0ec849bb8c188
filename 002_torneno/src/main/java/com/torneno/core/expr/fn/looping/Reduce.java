/*
 * Implements the script function named "reduce". eval runs check(p, 3), then calls evaluateList in
 * REDUCE mode with p[0] first and p[2] second. p[1] fills both of the following two slots, and the
 * context comes from getContext starting at position 3.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class Reduce extends LoopingFunction {

  public final static String FN_NAME = "reduce";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  public Reduce() {
    super();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] p, AppianScriptContext ctx)
      throws ScriptException {
    check(p, 3);
    return evaluateList(evalPath, Functions.REDUCE, p[0], p[2], p[1], p[1], getContext(p, 3), ctx);
  }
}
