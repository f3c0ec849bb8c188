/*
 * Maps a function over a list like apply, but takes a third argument of custom identifiers. That
 * argument goes to the longer evaluateList overload with Functions.MAP. Unlike Apply, it keeps the
 * inherited set of supported environments.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

public class ApplyWithCustomIdentifiers extends LoopingFunction {

  public static final String FN_NAME = "applyWithCustomIdentifiers";

  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] v, final AppianScriptContext scriptContext) throws ScriptException {
    check(v, 3);
    // null fills the overload slot before the identifiers, and arguments past the third become
    // context.
    return evaluateList(evalPath, Functions.MAP, v[0], v[1], v[1], null, v[2], getContext(v, 3), scriptContext);
  }

  @Override
  public final boolean isSystemOnly() {
    return false;
  }
}
