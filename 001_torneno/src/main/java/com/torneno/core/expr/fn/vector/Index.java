/*
 * Serves the index function by handing a source value and its indices to Data.select, which does
 * the lookup. With two arguments the second holds the indices and no last argument is given. With
 * three or more, the arguments between the first and the last are read as indices and the last one
 * is passed to select as its extra argument. Type errors are rethrown as FunctionException.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.Data;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Select;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

public class Index extends PublicFunction {
  public static final String FN_NAME = "index";

  /**
   * This field is public and can be set, either by the constructor or directly;
   * getSupportedEvaluationEnvironmentTypes returns whatever it holds at the time.
   */
  public Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes;

  public Index() {
    this.supportedEvaluationEnvironmentTypes = EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

  /**
   * Lets the caller limit which evaluation environments this function is offered in.
   */
  public Index(Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
    this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironmentTypes;
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 2);

    if (value.length >= 3) {
      // Indices in the middle arguments, the last argument is passed on to select
      Value arg[] = new Value[value.length - 2];
      // Copies the middle arguments. For example, with 4 arguments (source, 1, 2, x), arg has
      // length 2 and holds the values at positions 1 and 2, and x is passed on to select.
      System.arraycopy(value, 1, arg, 0, arg.length);
      try {
        return Data.select(value[0], Select.indicesFrom_indexFunction(arg), value[value.length-1], context.getSession(),
                           evalPath.isInsideSysRule());
      }
      catch (InvalidTypeException e) {
        throw new FunctionException("Invalid type: " + e.getMessage(), e);
      }
    }
    else {
      // Single index argument
    try {
      // Passes null as select's last argument because two-argument calls have no value to pass on.
      return Data.select(value[0], Select.indicesFrom_indexFunction(value[1]), null, context
        .getSession(), evalPath.isInsideSysRule());
    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
    }
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return this.supportedEvaluationEnvironmentTypes;
  }
}
