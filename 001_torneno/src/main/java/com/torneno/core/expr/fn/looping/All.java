/*
 * Script function all(predicate, list, ...), which runs through BooleanLoopingFunction with
 * Functions.ALL. That handler stops at the first item whose predicate result is not true, and the
 * outcome is then cast to a boolean.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class All extends BooleanLoopingFunction {

  public static final String FN_NAME = "all";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, final Value[] v, final AppianScriptContext c) throws ScriptException {
    check(v, 2);
    // The double constant TRUE (1.0) is passed as the default value, and getContext gathers any
    // arguments past the second as extra context.
    return evaluateList(evalPath, Functions.ALL, v[0], v[1], TRUE, getContext(v, 2), c);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
