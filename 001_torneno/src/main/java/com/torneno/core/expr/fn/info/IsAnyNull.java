/*
 * Implements isanynull(), which takes exactly one argument and reports as a BOOLEAN whether any of
 * its elements is null. Elements are judged by the element type as well as by plain Java null. The
 * static isAnyNull does the work and can be called without a function instance. A value of length
 * zero never enters the scan.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class IsAnyNull extends PublicFunction {

  public static final String FN_NAME = "isanynull";

  public IsAnyNull() {
  }

  @Override
  public Value eval(EvalPath scriptPath, Value[] params, AppianScriptContext asc) {
    check(params, 1, 1);
    return Type.BOOLEAN.valueOf(isAnyNull(params[0]));
  }

  /*
   * Returns BOOLEAN_TRUE (1) if the value has any null elements, BOOLEAN_FALSE (0) otherwise,
   * including when the value itself holds null.
   * @param value the Value to check
   * @returns BOOLEAN_TRUE (1) or BOOLEAN_FALSE (0)
   */
  public static final Integer isAnyNull(final Value value) {
    Object raw = value.getValue();
    if (raw != null) {
      int len = value.getLength();
      if (len > 0) {
        Type type = value.getType();
        try {
          // The outer loop runs its body once: the inner scan either returns at the first null
          // element or finishes and hits the break. Each element is tested both as a Java null and
          // by the element type's isNull, so typed null markers count too.
          for (Type nestedType = value.getType().typeOf(); true; nestedType = value.getType().typeOf()) {
            int i = 0;
            while (i < len) {
              Object object = value.getElementAt(i);
              if (object != null && !nestedType.isNull(object)) {
                i++;
              } else {
                return Constants.BOOLEAN_TRUE;
              }
            }
            break;
          }
        } catch (InvalidTypeException e) {
          // A failure to get the element type surfaces as a FunctionException naming the outer
          // type.
          throw new FunctionException("Could not obtain type of " + type + ": " + e.getMessage(), e);
        }
      }
    }
    return Constants.BOOLEAN_FALSE;
  }
}
