package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Value;

/**
 * Object that is schedulable.
 */
public interface Schedulable {

  /**
   * Gets the value associated with the schedulable
   * @param evalPath Eval path of the evaluation.
   * @param context Context to evaluate the function in.
   * @param <T> Type to cast value as.
   * @return The Value
   * @throws ScriptException if an exception occurs during the evaluation.
   */
  <T> Value<T> eval(EvalPath evalPath, AppianScriptContext context) throws ScriptException;

  /**
   * Determines the ResourceBoundCategory this eval is.
   * @param context Context for the eval.
   * @param evalPath Eval path of the eval.
   * @return The resource bound category for this eval.
   */
  ResourceBoundCategory getResourceBoundCategory(AppianScriptContext context, EvalPath evalPath);


  /**
   * Determines the ResourceBoundCategory this eval is, without a context.
   * @return The resource bound category for this eval.
   */
  ResourceBoundCategory getResourceBoundCategory();
}
