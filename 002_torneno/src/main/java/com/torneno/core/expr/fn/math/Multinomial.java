/*
 * Computes the factorial of the summed values divided by the product of their factorials, skipping
 * nulls and any value use rejects; for example 2 and 3 give 5! / (2! * 3!) = 120 / 12 = 10.
 */
package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformDoubleCondense;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Calculates the multinomial of a set of arguments
 */
public class Multinomial extends UniformDoubleCondense {

  /**
   * Initializes a new <code>Multinomial</code> object
   */
  public Multinomial() {
  }

  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    double v = value.doubleValue();
    // The negated comparison also catches NaN; any other accepted lone value yields 1, since n!/n!
    // is 1.
    if (!(v >= 0) && use(v)) {
      throw new FunctionException("Cannot perform multinomial on scalar of less than zero.");
    }

    return Type.DOUBLE.valueOf(Double.valueOf(1));
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    double sum = 0;
    double den = 0;
    Number[] array = ((Number[]) value.getValue());
    int length = array.length;
    // init stays true until the first usable item, whose factorial seeds den directly instead of
    // being multiplied into a starting value.
    boolean init = true;
    for (int i = 0; i < length; i++) {
      Number item = array[i];
      if (item == null) {
        continue;
      }

      double doubleItem = item.doubleValue();
      if (use(doubleItem)) {
        sum += doubleItem;
        doubleItem = Factorial.factorial(doubleItem);
        if (init) {
          den = doubleItem;
          init = false;
        } else {
          den *= doubleItem;
        }
      }
    }

    // No usable items, including an empty list, yield 1.
    if (init) {
      return Type.DOUBLE.valueOf(Double.valueOf(1));
    }

    return Type.DOUBLE.valueOf(Double.valueOf(Factorial.factorial(sum).doubleValue() / den));
  }
}
