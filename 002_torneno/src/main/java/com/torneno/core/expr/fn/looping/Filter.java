/*
 * Implements filter(predicate, list) with the SELECT handler, which keeps an element only when its
 * predicate result is non-null and true.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * filter(predicate, list) lists the elements of a list for which predicate returns true.
 */
public class Filter extends LoopingFunction {

  public static final String FN_NAME = "filter";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
    check(value, 2);
    // Passing the list as its own default returns an empty input list as is; arguments past the
    // second are context.
    return evaluateList(evalPath, Functions.SELECT, value[0], value[1], value[1], getContext(value, 2), scriptContext);
  }

}
