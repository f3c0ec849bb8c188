/*
 * Implements the script function named "reject". eval runs check(p, 2), then calls evaluateList in
 * REJECT mode with p[0] first and p[1] in both of the next two slots. The context is built by
 * getContext from position 2 onward.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class Reject extends LoopingFunction {

  public final static String FN_NAME = "reject";
  public final static Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  public Reject() {
    super();
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] p, AppianScriptContext ctx)
      throws ScriptException {
    check(p, 2);
    return evaluateList(evalPath, Functions.REJECT, p[0], p[1], p[1], getContext(p, 2), ctx);
  }
}
