package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

/**
 * any(predicate, list)
 * Returns true if the list contains at least one element for which predicate() returns true, otherwise
 * returns false.
 * 
 */
public class Any extends BooleanLoopingFunction {

  public static final String FN_NAME = "any";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
  
  @Override
  @SuppressWarnings("rawtypes")
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext appianScriptContext) throws ScriptException {
    check(value, 2);
    return evaluateList(evalPath, Functions.ANY, value[0], value[1], FALSE, getContext(value, 2), appianScriptContext);
  }

}
