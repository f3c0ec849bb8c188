package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

/**
 * Compares two values after unwrapping variants and converting both to their external form.
 * Two null-or-empty values are equal; a null-or-empty value never equals a non-empty one.
 * Any failure during comparison yields false.
 */
public class RuntimeEqualsAppianInternal extends Function implements Constants {
	public static final String FUNCTION_NAME = "runtimeequals_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);
    // isRuntimeEquals never throws, so this always yields a boolean, never an error.
    return Type.BOOLEAN.valueOf(isRuntimeEquals(value[0], value[1], context.getSession())? BOOLEAN_TRUE : BOOLEAN_FALSE);
  }

  /**
   * Null-or-empty is tested on the values as passed in, before any variant is unwrapped.
   */
  static boolean isRuntimeEquals(Value l, Value r, Session session) {
      try {
        boolean lNull = IsNullOrEmpty.isNullOrEmpty(l);
        boolean rNull = IsNullOrEmpty.isNullOrEmpty(r);
        if (lNull && rNull) return true;
        if (lNull || rNull) return false;

        // Only one level of Variant is removed; a variant nested inside another stays wrapped.
        if (l.getValue() instanceof Variant) {
          l = ((Variant) l.getValue());
        }
        if (r.getValue() instanceof Variant) {
          r = ((Variant) r.getValue());
        }
        
        // Both sides are converted to external form first, so values that differ only in internal
        // representation compare equal.
        l=l.external(session);
        r=r.external(session);
        return l.equals(r);
      } catch (Exception e) {
        return false;
      }
    }
  
}
