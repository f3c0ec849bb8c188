package com.torneno.core.expr.fn.math;

import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Function call for GESTEP.
 */
public class GeStep extends Signature {

  /**
   * Object for executing a GESTEP.
   */
  public GeStep() {
    super(Type.INTEGER, new Type[] { Type.DOUBLE, Type.DOUBLE });
    setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(0)));
  }

  /**
   * Evaluate two numbers.
   * 
   * @param scalar denotes if the input is scalar
   * @param params the values needing to be checked
   * @return 1 if the number is greater than or equal to the step, otherwise 0
   * @see com.torneno.core.expr.fn.Signature#op(boolean[], Value[])
   */
  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    Double d = (Double) params[0].getValue();
    Number s = (Number) params[1].getValue();
    if (d == null || s == null) {
      return Type.INTEGER.valueOf(null);
    }
    return d.doubleValue() >= s.doubleValue() ? Type.INTEGER.valueOf(Integer.valueOf(1)) : Type.INTEGER.valueOf(Integer.valueOf(0));
  }
}
