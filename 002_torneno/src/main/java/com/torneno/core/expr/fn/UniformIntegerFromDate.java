package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

/**
 * UniformIntegerFromDate is a standard implementation of taking a date
 * and returning an integer with no null checking
 *
 */
public abstract class UniformIntegerFromDate extends PublicUniformFunction<Integer, Integer> implements Constants {
  public UniformIntegerFromDate() {
    // Null checking is off. Dates map to integers, and a list gives a list of integers.
    super(false, Type.DATE, Type.LIST_OF_DATE, Type.INTEGER,
            Type.LIST_OF_INTEGER);
  }
}
