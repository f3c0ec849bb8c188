/*
 * Implements count, which adds up the lengths of all its arguments and returns the total as an
 * integer. A list argument whose value is null counts as one item, not zero. Type errors and
 * argument errors from getLength are wrapped in FunctionException with the original message.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

/**
 * Returns the number of items in an array of any type
 * Always returns integer value
 * PORTABLE PARAMS TYPE:
 * ARRAY
 * ARRAY, ARRAY ...
 */
public class Count extends PublicFunction {

  public static final String FN_NAME = "count";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    return Type.INTEGER.valueOf(Integer.valueOf(count(value)));
  }

  /**
   * Calling with no arguments throws IllegalArgumentException directly, outside the wrapping
   * below. For arguments {1, 2} and {3} the sum is 2 + 1 = 3, and adding a null list makes it 4.
   */
  public static int count(Value[] value) throws FunctionException {

    if (value.length == 0) {
      throw new IllegalArgumentException("Cannot count empty parameters");
    }

    int sum = 0;

    for (int i = 0; i < value.length; i++) {
      Type type = value[i].getType();

      try {
        if (type.isListType() && value[i].getValue() == null) {
          sum++;
        } else {
          sum += value[i].getLength();
        }
      } catch (InvalidTypeException e) {
        throw new FunctionException("Could not count items: InvalidTypeException: " + e.getMessage(), e);
      } catch (IllegalArgumentException e) {
        // this could be IllegalArgumentException even if the type is not a list
        throw new FunctionException("Could not count items: " + "IllegalArgumentException: " + e.getMessage(), e);
      }
    }

    return sum;

  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
