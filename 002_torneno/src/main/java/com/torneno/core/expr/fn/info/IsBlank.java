/*
 * Declares a function that takes one string and returns a boolean; op treats a null or zero-length
 * string as blank, while whitespace counts as text, so " " gives false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsBlank  extends Signature implements Constants {
    
  public IsBlank() {
    super(Type.BOOLEAN, new Type[]{Type.STRING});
  }
  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    String text = (String)params[0].getValue();
    return  (text == null || text.length() ==0) ? Type.BOOLEAN.valueOf(BOOLEAN_TRUE) : Type.BOOLEAN.valueOf(BOOLEAN_FALSE);
  }
}
