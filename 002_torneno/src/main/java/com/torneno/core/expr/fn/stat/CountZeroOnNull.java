/*
 * Counts the items across all parameters, like a plain count, except that null parameters, null
 * values and null lists add nothing, so a call holding only nulls gives zero. Each parameter is
 * first unwrapped through any Value nested inside another Value, and its type is checked only
 * after that.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CountZeroOnNull extends Function implements Constants {

  public final static String FN_NAME = "countzeroonnull_appian_internal";
  /**
   * FN_ID pairs the function domain with FN_NAME to form this function's Id.
   */
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] parameters, AppianScriptContext ctx) {
    return Type.INTEGER.valueOf(count(parameters));
  }

  public static int count(Value[] parameters) throws FunctionException {
    if (parameters.length == 0) {
      throw new java.lang.IllegalArgumentException("Cannot count empty parameters");
    }
    int sum = 0;
    if (parameters != null) {
      for (int i = 0; i < parameters.length; i++) {
        // A null entry in the parameter array is skipped rather than dereferenced.
        Value v = parameters[i];
        if (v == null)
          continue;
        // unwrap nested values
        while (v.getValue() instanceof Value)
          v = (Value) v.getValue();
        // The null check runs on the innermost Value, so a null wrapped inside another Value adds
        // nothing.
        if (v.isNull()) {// skip
          continue;
        }
        Type t = v.getType();
        // Null values are not counted
        try {
          if (t.isListType()) {
            Object item = (Object) v.getValue();
            // Object arrays are measured directly and other arrays, such as primitive ones,
            // through Array.getLength; a null list value adds nothing, unlike Count, which adds
            // one.
            if (item instanceof Object[])
              sum += ((Object[]) item).length;
            else if (item != null)
              sum += Array.getLength(item);
          } else {
            sum += 1;
          }
        } catch (InvalidTypeException e) {
          throw new FunctionException("Could not count items: InvalidTypeException: " + e.getMessage(), e);
        } catch (java.lang.IllegalArgumentException e) {
          throw new FunctionException("Could not count items: IllegalArgumentException: " + e.getMessage(), e);
        }
      }
    }
    return sum;
  }
}
