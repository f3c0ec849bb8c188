/*
 * Base class that turns a looping function call into a HigherOrderFunction run. Subclasses pick a
 * list item handler and a default, and getContext collects the trailing arguments. The
 * evaluateList overloads fill in a missing accumulator and custom identifiers, then delegate to
 * one place that builds the runner and wraps failures.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.Arrays;

/**
 * Base class of the looping functions, which apply a function to each element of a list.
 */
abstract public class LoopingFunction extends Function {
  /**
   * The predicate is the first argument, so its eval path position is 0.
   */
  private static final int APPLIED_FUNCTION_INDEX = 0;

  @Override
  public boolean hideFromTrace() {
    return false;
  }
  
  /**
   * Example: with four values and i = 2 this returns values[2] and values[3]; with two values it
   * returns null, which HigherOrderFunction treats as no context.
   */
  Value[] getContext(Value[] values, int i) {
    return (values.length > i) ? Arrays.copyOfRange(values, i, values.length) : null;
  }
  
  /**
   * A new runner is built for every call, so no loop state carries over between evaluations.
   */
  HigherOrderFunction getHigherOrderFunction(Functions.ListItemHandler handler, AppianScriptContext appianScriptContext) {
    final HigherOrderFunction higherOrderFunction = new HigherOrderFunction(handler, appianScriptContext, appianScriptContext.getTypeService());
    higherOrderFunction.setAppliedFunctionIndex(APPLIED_FUNCTION_INDEX);
    return higherOrderFunction;
  }
  
  @SuppressWarnings("rawtypes")
  Value evaluateList(
      EvalPath evalPath,
      Functions.ListItemHandler handler, 
      Value predicate, 
      Value list, 
      Value defaultValue,
      Value[] ctx, 
      AppianScriptContext appianScriptContext) throws ScriptException {
    // Overload for callers that pass neither an accumulator nor custom identifiers; both become
    // null.
    return evaluateList(evalPath, handler, predicate, list, defaultValue, null, null, ctx, appianScriptContext);
  }

  @SuppressWarnings("rawtypes")
  Value evaluateList(
      EvalPath evalPath,
      Functions.ListItemHandler handler, 
      Value predicate, 
      Value list, 
      Value defaultValue, 
      Value accumulator,
      Value[] ctx, 
      AppianScriptContext appianScriptContext) throws ScriptException {
    // Overload for callers that pass an accumulator but no custom identifiers.
    return evaluateList(evalPath, handler, predicate, list, defaultValue, accumulator, null, ctx, appianScriptContext);
  }

  @SuppressWarnings("rawtypes")
  Value evaluateList(
      EvalPath evalPath,
      Functions.ListItemHandler handler, 
      Value predicate, 
      Value list, 
      Value defaultValue, 
      Value accumulator,
      Value customIdentifiers,
      Value[] ctx, 
      AppianScriptContext appianScriptContext) throws ScriptException {
    Value retVal = null;
    try {
      retVal = getHigherOrderFunction(handler, appianScriptContext).apply(evalPath, predicate, list, defaultValue, accumulator, customIdentifiers, ctx);
    }
    /*
     * ExpressionRuntimeExceptions are rethrown as they are; any other failure is wrapped in one.
     */
    catch(ExpressionRuntimeException ere){
      throw ere;
    }
    catch(Exception e) {
      throw new ExpressionRuntimeException(e);
    }
    return retVal;
  }
  
  @SuppressWarnings("rawtypes")
  boolean isTrue(Value<?> predicate) {
    // The predicate both must include a non null value and the value must be true
    return predicate != null && predicate.booleanValue();
  }
}
