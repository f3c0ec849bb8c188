/*
 * Implements insert, which takes the same work as ins but with its arguments in a different order:
 * target first, item second, then the positions. It gathers the positions from the third argument
 * onward and hands everything to Data.insert. It is available in every evaluation environment.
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
 * Inserts the second argument into the first argument at the index given by the remaining
 * arguments.
 */
public class Insert extends PublicFunction {
  public static final String FN_NAME = "insert";

  public Insert() {}

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 3);

    Value arg[] = new Value[value.length - 2];
    // The copy starts at index 2 because value[1] is the item and not a position. For example,
    // insert(list, x, 3) gives arg = [3] and passes x as the value to insert.
    System.arraycopy(value, 2, arg, 0, arg.length);

    try {
      return Data.insert(value[0], arg, value[1], context.getSession());
    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
