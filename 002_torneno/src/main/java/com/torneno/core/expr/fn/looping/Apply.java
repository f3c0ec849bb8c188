/*
 * Implements apply(predicate, list) as a map: each element is passed to the predicate, and every
 * result is collected, in list order, into the returned list.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * apply(predicate, list)
 * Applies predicate() to all elements of list and returns the result as a list.
 * 
 */
public class Apply extends LoopingFunction {

  public static final String FN_NAME = "apply";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext scriptContext) throws ScriptException {
    check(value, 2);
    // The list doubles as the default, so an empty list comes back unchanged rather than as a
    // newly built result.
    return evaluateList(evalPath, Functions.MAP, value[0], value[1], value[1], getContext(value, 2), scriptContext);
  }

}
