/*
 * Implements isSerializable, which takes exactly one argument and answers true only when that
 * argument is non-null and the value allows serialization.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

public class IsSerializable extends Function {
  public static final String FN_NAME = "isSerializable";
  /**
   * Registers the function under the system domain with its function name.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(final EvalPath fnPath, final Value[] value, final AppianScriptContext context) {
    check(value, 1, 1);
    return ((value[0] != null) && value[0].allowsSerialization()) ? Value.TRUE : Value.FALSE;
  }
}
