/*
 * Implements union, which merges two or more arguments into one list and keeps each distinct
 * element once, in the order it is first seen. Each argument is first converted with external
 * using the context session. A list argument adds its elements, each rebuilt as a Value of the
 * element type, while a scalar argument is added whole. Each type is checked against the first
 * argument's element type through Contains.validate, and an InvalidTypeException is rethrown as a
 * FunctionException. The collected Values are then unwrapped into an array of the element type and
 * returned as a list of that type.
 */
package com.torneno.core.expr.fn.set;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.LinkedHashSet;
import java.util.Set;

public class Union extends PublicFunction {

  public static final String FN_NAME = "union";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    check(value, 2);

    // LinkedHashSet drops duplicates by Value equality and keeps insertion order, so the result
    // lists elements in the order they are first seen across the arguments.
    Set<Value> set = new LinkedHashSet<>();
    Type baseType = null;

    Session session = context.getSession();

    Value firstValue = value[0].external(context.getSession());
    Type firstType = firstValue.getType();

    // The first argument's element type, or its own type when it is a scalar, becomes the type
    // that every later argument is validated against.
    if (firstType.isListType()) {
      baseType = firstType.typeOf();
    } else {
      baseType = firstType;
    }

    try {
      for (int i = 0; i < value.length; i++) {
        Value listValue = value[i].external(session);
        Object list = listValue.getValue();
        Type listType = listValue.getType();
        if (!listType.isListType()) {
          set.add(listValue);

          // Validate that the types are appropriate
          Contains.validate(baseType, listValue.getType());
        } else {
          Type typeOf = listValue.getType().typeOf();
          if (baseType != null) {
            Contains.validate(baseType, typeOf);
          } else {
            baseType = typeOf;
          }
          if (list != null) {
            int length = listValue.getLength();

            for (int j = 0; j < length; j++) {
              Object item = listValue.getElementAt(j);
              Value itemValue = typeOf.valueOf(item);
              baseType = typeOf;
              set.add(itemValue);
            }
          } else {
            // A list argument whose value is null adds one null entry. The set holds it only once,
            // and it becomes a null element in the result array.
            set.add(null);
          }
        }
      }
    } catch (InvalidTypeException e) {
      throw new FunctionException(e.getMessage(), e);
    }

    // If nothing was collected, the result is an empty list of the base type instead of a
    // zero-length array.
    if (set.size() == 0) {
      // All of the incoming lists were empty
      return baseType.listOf().valueOf(baseType.emptyOf());
    }

    Object[] resultArray = baseType.newArray(set.size());
    int i = 0;
    for (Value setValue : set) {
      resultArray[i++] = setValue == null ? null : setValue.getValue();
    }

    return baseType.listOf().valueOf(resultArray);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
