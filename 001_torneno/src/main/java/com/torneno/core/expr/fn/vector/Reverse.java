/*
 * Returns a list with its elements in reverse order, under the same list type; non-list values and
 * null lists come back unchanged.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Set;

public class Reverse extends PublicFunction {
  public static final String FN_NAME = "reverse";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 1, 1);

    Value source = value[0];
    Type type = source.getType();

    Type typeOf;
    try {
      // A single value has nothing to reverse, so it passes through.
      if (!type.isListType())
        return source;

      // The element type is needed to create an array of the right type for the result.
      typeOf = type.typeOf();
    } catch (InvalidTypeException ex) {
      throw new FunctionException("Invalid type: " + ex.getMessage(), ex);
    }

    Object sourceArray = source.getValue();

    // type is an array and is null
    if (sourceArray == null)
      return source;

    int length = source.getLength();
    Object[] targetArray = typeOf.newArray(length);

    // Example: for length 3, positions 0, 1 and 2 read source elements 2, 1 and 0. An empty list
    // yields an empty array.
    for (int i = 0; i < length; i++) {
      Object item = source.getElementAt(length - i - 1);
      targetArray[i] = item;

    }

    return type.valueOf(targetArray);
  }

  /**
   * Marks the function as usable in every evaluation environment.
   */
  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
