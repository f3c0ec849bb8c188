/*
 * Counts the items across all of a call's parameters and returns the total as an integer. A list
 * parameter adds its array length, a list whose value is null adds one, and a non-list parameter
 * adds one, so a list of 3 plus a scalar gives 4.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class Count extends Function implements Constants {
  @Override
  public Value eval(EvalPath evalPath, Value[] parameters, AppianScriptContext ctx) {
    return Type.INTEGER.valueOf(count(parameters));
  }

  public static int count(Value[] parameters) throws FunctionException {
    // With no parameters, an IllegalArgumentException is thrown directly here rather than being
    // wrapped in a FunctionException like the errors inside the loop.
    if (parameters.length == 0) {
      throw new java.lang.IllegalArgumentException("Cannot count empty parameters");
    }
    int sum = 0;
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        Type t =parameters[i].getType();
        try {
          if (t.isListType()) {
            Object item = (Object)parameters[i].getValue();
            if (item != null) {
              // Array.getLength handles primitive and object arrays alike; a value that is not an
              // array makes it throw IllegalArgumentException, which the catch below wraps in a
              // FunctionException.
              sum += Array.getLength(item);
            } else {
              sum += 1;
            }
          } else {
            sum += 1;
          }
        } catch (InvalidTypeException e) {
          throw new FunctionException("Could not count items: InvalidTypeException: "+e.getMessage(), e);
        } catch (java.lang.IllegalArgumentException e) {
          throw new FunctionException("Could not count items: IllegalArgumentException: "+e.getMessage(), e);
        }
      }
    }
    return sum;
  }
}
