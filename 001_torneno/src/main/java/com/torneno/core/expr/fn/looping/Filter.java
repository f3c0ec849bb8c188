/*
 * Script function filter(predicate, list, ...), which evaluates the predicate per item through
 * LoopingFunction. Via Functions.SELECT it keeps each original input item whose predicate result
 * is true and skips the rest, so the output is a subset of the list, never a list of predicate
 * results. It works in every environment and is not system-only.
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
 * Returns a list containing only the inputs in the list for which the predicate p
 * evaluates to true.
 */
public class Filter extends LoopingFunction {

  public static final String FN_NAME = "filter";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] v, final AppianScriptContext scriptContext)
      throws ScriptException {
    check(v, 2);
    // The list is passed again as the default value, and arguments after the second are collected
    // as context by getContext.
    return evaluateList(evalPath, Functions.SELECT, v[0], v[1], v[1], getContext(v, 2), scriptContext);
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
