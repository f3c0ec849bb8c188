/*
 * Counts items across its arguments the way count does, except that null arguments and values
 * reporting isNull add nothing. Each argument is first unwrapped through nested Value wrappers
 * before its length is read. Failures from getLength are rethrown as FunctionException, keeping
 * the original message.
 */
package com.torneno.core.expr.fn.stat;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Internal function which does not count null entries.
 */
public class CountZeroOnNull extends PublicFunction {

  public static final String FN_NAME = "countzeroonnull_appian_internal";

  /**
   * Identifier pairing Domain.FN with FN_NAME.
   */
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {

    return Type.INTEGER.valueOf(Integer.valueOf(count(value)));
  }

  /**
   * Calling with no arguments throws IllegalArgumentException without wrapping. Only non-null,
   * non-null-valued arguments reach getLength.
   */
  public static int count(Value[] value) throws FunctionException {

    if (value.length == 0) {
      throw new IllegalArgumentException("Cannot count empty parameters");
    }

    int sum = 0;

    for (int i = 0; i < value.length; i++) {
      Value check = value[i];

      if (check == null) {
        continue;
      }

      // Unwrap null -- anything that is a value of null counts as zero
      for (; check.getValue() instanceof Value; check = (Value) check.getValue()) {
      }

      // For arguments {1, 2}, null and {3} the result is 3. Here a null list adds 0, where count
      // would add 1.
      if (check.isNull()) {
        continue;
      }

      try {
        sum += check.getLength();
      } catch (InvalidTypeException e) {
        throw new FunctionException("Could not count items: InvalidTypeException: " + e.getMessage(), e);
      } catch (IllegalArgumentException e) {
        // this could be IllegalArgumentException even if the type is not a list
        throw new FunctionException("Could not count items: IllegalArgumentException: " + e.getMessage(), e);
      }
    }

    return sum;

  }

}
