/*
 * Script function apply(predicate, list, ...), which runs the predicate over the list through
 * LoopingFunction with Functions.MAP. That handler collects every predicate result, so the output
 * holds one result per item. It is usable outside system code and in every evaluation environment.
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

/**
 * The Apply function maps the predicate over each element of the list and collects
 * the results.
 */
public class Apply extends LoopingFunction {

  public static final String FN_NAME = "apply";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, final Value[] v, final AppianScriptContext c) throws ScriptException {
    check(v, 2);
    // The list itself fills the default-value slot, whereas all and any pass a boolean constant
    // there.
    return evaluateList(evalPath, Functions.MAP, v[0], v[1], v[1], getContext(v, 2), c);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

  @Override
  public final boolean isSystemOnly() {
    return false;
  }

}
