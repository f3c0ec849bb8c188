/*
 * Implements a two-argument expression function that returns a boolean for runtime equality. Two
 * null-or-empty inputs are equal, and one alone is not. Otherwise each side has one variant layer
 * unwrapped, is converted to its external form for the session, and is compared with equals.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public class RuntimeEqualsAppianInternal extends PublicFunction {

  public static final String FN_NAME = "runtimeequals_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);
    return Type.BOOLEAN.valueOf(isRuntimeEquals(value[0], value[1], context.getSession()) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  public static boolean isRuntimeEquals(Value l, Value r, Session session) {
    try {
      boolean lNull = IsNullOrEmpty.isNullOrEmpty(l);
      boolean rNull = IsNullOrEmpty.isNullOrEmpty(r);

      if (lNull && rNull) {
        return true;
      }

      if (lNull || rNull) {
        return false;
      }

      // Only one variant layer is unwrapped; a variant nested in another stays wrapped.
      if (l.getValue() instanceof Variant) {
        l = (Variant) l.getValue();
      }

      if (r.getValue() instanceof Variant) {
        r = (Variant) r.getValue();
      }

      l = l.external(session);
      r = r.external(session);
      return l.equals(r);
    } catch (Exception e) {
      return false;
    }

  }
}
