/*
 * Counts items for the length function. Each instance is fixed at construction either to count
 * every item or to skip nulls. A single non-list argument counts as 1. Otherwise all arguments
 * must have the same type: scalars each add 1, and lists add their length or their count of
 * non-null elements. The static length method does the counting and eval wraps the result as an
 * integer value.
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

public class Length extends PublicFunction {

  public static final String FN_NAME = "length";

  /**
   * Fixed per instance, so counting everything and skipping nulls need two separate registered
   * instances.
   */
  private boolean excludeNulls;

  public Length(boolean excludeNulls) {
    this.excludeNulls = excludeNulls;
  }

  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    nullCheck(value, 1);

    try {
      return Type.INTEGER.valueOf(Integer.valueOf(length(value, excludeNulls)));
    }
    catch (InvalidTypeException e) {
      throw new FunctionException("Invalid type: " + e.getMessage(), e);
    }
  }

  public static int length(Value[] value, boolean excludeNulls) throws InvalidTypeException {
    Value firstValue = value[0];
    Type baseType = firstValue.getType();

    // special case: a single non-list value has length 1
    if ((value.length == 1) && !baseType.isListType()) {
      return 1;
    }

    // Verify that all passed in types are identical.
    for (int i = 0; i < value.length; i++) {
      // Mixing, say, a list of integers with a list of text, or a list with a scalar, raises
      // InvalidTypeException, which eval rethrows as FunctionException.
      if (!value[i].getType().equals(baseType)) {
        throw new InvalidTypeException("All types passed to function must be identical");
      }
    }

    int length = 0;

    if (!baseType.isListType()) {
      // loop through, adding 0 or 1
      Value nullValue = baseType.valueOf(baseType.nullOf());
      for (int i = 0; i < value.length; i++) {
        if (!excludeNulls || !nullValue.equals(value[i])) {
          length++;
        }

      }
    }
    else {
      Type typeOfBaseType = baseType.typeOf();
      Value nullValue = typeOfBaseType.valueOf(typeOfBaseType.nullOf());
      // loop through, adding each list's length or its count of non-null elements
      for (int j = 0; j < value.length; j++) {
        Value arg = value[j];
        int argLength = arg.getLength();
        if (!excludeNulls) {
          // Without exclusion, lists of length 3 and 2 give 5, and their elements are never looked
          // at.
          length += argLength;
        }
        else {
          for (int x = 0; x < argLength; x++) {
            Object element = arg.getElementAt(x);
            // Each element is wrapped in the element type so it can be compared by equals with
            // that type's null value.
            Value elementValue = typeOfBaseType.valueOf(element);
            if (!nullValue.equals(elementValue)) {
              length++;
            }
          }
        }

      }
    }
    return length;
  }

  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }

}
