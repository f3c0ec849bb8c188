/*
 * Removes elements from a list. The first argument is the list and every later argument is an
 * index value; all of them are handed to Data.delete with the session, and a type error there
 * becomes a FunctionException.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

/**
 * Delete elements from a list.
 */
public class Delete extends PublicFunction {

  public static final String FN_NAME = "remove";

  /**
   * {@inheritDoc}
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
    check(value, 2);
    // idx takes every argument after the list. For remove(list, 2, 4), idx holds the two index
    // values 2 and 4, in that order.
    Value[] idx = new Value[value.length - 1];
    System.arraycopy(value, 1, idx, 0, idx.length);
    try {
      return Data.delete(value[0], idx, context.getSession());
    } catch (InvalidTypeException ite) {
      // The original InvalidTypeException is kept as the cause, and its message is appended to the
      // text.
      throw new FunctionException("Invalid type: " + ite.getMessage(), ite);
    }
  }

  /**
   * @see com.torneno.core.expr.fn.Function#getSupportedEvaluationEnvironmentTypes()
   */
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
