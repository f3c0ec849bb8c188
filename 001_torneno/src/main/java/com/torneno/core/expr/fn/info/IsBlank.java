/*
 * Implements isblank() on one argument declared as STRING through the signature. It returns true
 * for a null or zero-length string and false otherwise.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsBlank extends PublicSignature {
  public static final String FN_NAME = "isblank";

  public IsBlank() {
    super(Type.BOOLEAN, new Type[] {
      Type.STRING,
    });
  }

  @Override
  protected Value op(boolean[] b, Value[] v) {
    String s = ((String) v[0].getValue());
    // Only the length is checked, so " " (length 1) is not blank.
    if (s == null || s.length() == 0) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }
    return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }

}
