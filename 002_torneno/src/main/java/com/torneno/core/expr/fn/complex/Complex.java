/*
 * Builds a complex value from a real part and an imaginary part. The data class is named in full
 * because it shares its simple name with this class.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class Complex extends PublicSignature {

  public Complex() {
    super(Type.COMPLEX, new Type[]{Type.DOUBLE, Type.DOUBLE});
    // Only the imaginary part has a default, so complex(3) gives 3 + 0i.
    setDefaultParameters(null, Type.DOUBLE.valueOf(0.0));
  }

  protected Value op(boolean[] dfct, Value[] in) {
    double real = ((Double) in[0].getValue());
    double imaginary = ((Double) in[1].getValue());
    return Type.COMPLEX.valueOf(new com.torneno.core.data.Complex(real, imaginary));
  }
}
