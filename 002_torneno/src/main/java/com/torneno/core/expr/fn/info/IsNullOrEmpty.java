/*
 * Decides whether a value is null or an empty list and returns the answer as a boolean Value. eval
 * checks the argument count and delegates to isNullOrEmpty, which has package visibility so other
 * classes here can reuse it.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class IsNullOrEmpty extends Function implements Constants {

  public static final String FN_NAME = "isnullorempty_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 1, 1);
    return Type.BOOLEAN.valueOf(isNullOrEmpty(value[0]) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
  }

  static boolean isNullOrEmpty(Value v) {
    if (v == null || v.isNull()) {
      return true;
    } else {
      // One level of Variant is unwrapped so that a wrapped empty array is seen. Only Object[]
      // counts as a list, so a zero-length primitive array gives false.
      v = v.getValue() instanceof Variant ? (Variant) v.getValue() : v;
      if (v.getValue() instanceof Object[] && ((Object[]) v.getValue()).length == 0) {
        return true;
      } else {
        return false;
      }
    }
  }
}
