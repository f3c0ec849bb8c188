/*
 * Passes true and then the boolean and list-of-boolean types, in that order, to the parent
 * constructor.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;

public abstract class UniformBoolean extends PublicUniformFunction<Integer, Integer> implements Constants {

  public UniformBoolean() {
    super(true, Type.BOOLEAN, Type.LIST_OF_BOOLEAN, Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }

}
