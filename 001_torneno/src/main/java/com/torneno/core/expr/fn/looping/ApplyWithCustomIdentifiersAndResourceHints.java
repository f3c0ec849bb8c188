/*
 * Apply variant in the system domain. It takes a function, a list, optional identifiers and
 * resource hints, and maps the function over the list with Functions.MAP. It overrides neither the
 * system-only flag nor the supported environments, so both are inherited.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class ApplyWithCustomIdentifiersAndResourceHints extends LoopingFunction {

  public static final String FN_NAME = "applyWithCustomIdentifiersAndResourceHints";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] v, final AppianScriptContext scriptContext) throws ScriptException {
    // Arguments past the fourth become context. Resource hints go last in the longer overload, and
    // null sits before the identifiers.
    check(v, 4);
    // v[0] = fn
    // v[1] = list
    // v[2] = identifiers (may be null)
    // v[3] = resource hints
    return evaluateList(evalPath, Functions.MAP, v[0], v[1], v[1], null, v[2], getContext(v, 4), scriptContext, v[3]);
  }

}
