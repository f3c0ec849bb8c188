package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * Takes a single argument of any type, and will return true() if that argument
 * is null or empty, and false() otherwise. If an array is passed in with no
 * items, it is considered "empty".
 */
public class IsNullOrEmpty extends PublicFunction {
  public final static String FN_NAME = "isNullOrEmpty";
  public final static String FN_NAME_LEGACY = "isnullorempty_appian_internal";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public String[] getKeywords() {
    return new String[] { "value" };
  }

  @Override
  public Value eval(EvalPath ep, Value[] params, AppianScriptContext ctx) {
    // Inside a system rule a call with no arguments is answered true before the count check.
    // Everywhere else exactly one argument is required.
    if (ep.isInsideSysRule()) {
      // Inside a system rule, a call without arguments counts as empty
      if (params.length == 0) {
        return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
      }
    }
    check(params, 1, 1);
    return Type.BOOLEAN.valueOf(isNullOrEmpty(params[0]) ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
  }

  /**
   * Returns true for null, a null value, or an empty Object[] (also after unwrapping one Variant).
   * Any other value, including a scalar, returns false.
   */
  public static boolean isNullOrEmpty(Value value) {
    if (value == null || value.isNull()) {
      return true;
    }
    // Get underlying values
    if (value.getValue() instanceof Variant) {
      value = (Variant) value.getValue();
    }
    // Check if empty
    if (value.getValue() instanceof Object[] ) {
      Object[] array = (Object[]) value.getValue();
      if (array.length == 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
