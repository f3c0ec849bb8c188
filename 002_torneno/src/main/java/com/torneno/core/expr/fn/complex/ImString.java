/*
 * Turns a complex value into text.
 */
package com.torneno.core.expr.fn.complex;

import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class ImString extends PublicSignature {

  public ImString() {
    super(Type.STRING, new Type[]{Type.COMPLEX});
  }

  @Override
  protected Value op(boolean[] dfct, Value[] in) {
    com.torneno.core.data.Complex x = (com.torneno.core.data.Complex) in[0].getValue();
    // The text format comes entirely from the data class's toString, so any change there changes
    // what this returns.
    return Type.STRING.valueOf(x.toString());
  }

}
