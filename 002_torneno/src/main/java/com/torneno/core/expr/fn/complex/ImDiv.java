/*
 * Divides one complex value by another and returns a complex result.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ImDiv extends PublicSignature {

  public ImDiv() {
    super(Type.COMPLEX, new Type[]{Type.COMPLEX, Type.COMPLEX});
  }

  protected Value op(boolean[] dfct, Value[] in) {
    // Arguments arrive in declared order, so x is the dividend and y is the divisor. Neither
    // argument has a default.
    com.torneno.core.data.Complex x = (com.torneno.core.data.Complex) in[0].getValue();
    com.torneno.core.data.Complex y = (com.torneno.core.data.Complex) in[1].getValue();
    return Type.COMPLEX.valueOf(x.div(y));
  }

}
