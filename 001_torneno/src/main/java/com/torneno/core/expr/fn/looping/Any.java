package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Any returns true if the predicate p evaluates to true for any element of the list.
 * So, this function translates into three steps:
 *
 *   1. map(p,l) for a Boolean field list b in 0..1
 *   2. any(b) = true if any b == true else false
 *   3. break if b = 1 for some iteration
 *
 */
public class Any extends BooleanLoopingFunction {

  public static final String FN_NAME = "any";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, final Value[] v, final AppianScriptContext c) throws ScriptException {
    check(v, 2);
    // FALSE (0.0) is passed as the default value, the counterpart of TRUE in all(). AnyFunction
    // stops at the first true item.
    return evaluateList(evalPath, Functions.ANY, v[0], v[1], FALSE, getContext(v, 2), c);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
