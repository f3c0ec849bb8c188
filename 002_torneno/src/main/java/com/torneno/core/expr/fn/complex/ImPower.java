/*
 * Raises a complex base to a real power.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ImPower extends PublicSignature {

  public ImPower() {
    super(Type.COMPLEX, new Type[]{Type.COMPLEX, Type.DOUBLE});
  }

  protected Value op(boolean[] dfct, Value[] in) {
    com.torneno.core.data.Complex x = (com.torneno.core.data.Complex) in[0].getValue();
    // The exponent is declared DOUBLE, not COMPLEX, so it is unboxed as a Double and cannot carry
    // an imaginary part.
    Double y = (Double) in[1].getValue();
    return Type.COMPLEX.valueOf(x.pow(y));
  }

}
