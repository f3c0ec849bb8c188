/*
 * Implements all(predicate, list) by handing the predicate and list to the shared looping code
 * with the ALL handler, which ends the loop as soon as one result is not true.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * all(predicate, list)
 * Returns true if predicate() returns true for every element of list, otherwise
 * returns false.
 */
public class All extends BooleanLoopingFunction {

  public static final String FN_NAME = "all";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  @SuppressWarnings("rawtypes")
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
    check(value, 2);
    // TRUE is the default, so an empty list yields true; arguments after the second are passed
    // along as context.
    return evaluateList(evalPath, Functions.ALL, value[0], value[1], TRUE, getContext(value, 2), appianScriptContext);
  }

}
