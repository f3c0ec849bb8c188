package com.torneno.core.expr.fn.sail;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.sail.ReevaluationMetrics;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Returns true if we can simply configure the display as a primary key field.
 * This is allowed if there are no primary keys yet and the field's type id
 * is 1, 2 or 3, or the type is Integer, Double or String.
 */
public class CanConfigurePrimaryKeyComponent extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "canconfigureprimarykeycomponent");

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {

    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    check(value, 2, 2);
    try {
      // The first argument says whether primary keys exist. The second is the raw type value,
      // compared both as an Integer id and as a Type.
      return Type.BOOLEAN.valueOf(canConfigurePrimaryKeyComponent(value[0].booleanValue(), value[1].getValue()) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    } finally {
      // Runs in finally, so the BODY metric is stopped even when the argument conversion throws.
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  private static boolean canConfigurePrimaryKeyComponent(boolean hasPrimaryKeys, Object typeIdObject) {
    // This function should never be called if the record type already has primary keys
    // This block ensures that only a single key field can be generated
    if (hasPrimaryKeys) {
      return false;
    }

    // Only Integer ids 1, 2 and 3 pass here. Any other Integer falls through to the Type
    // comparisons below, which it will not match.
    if (typeIdObject instanceof Integer) {
      int typeId = (Integer) typeIdObject;
      switch (typeId) {
        case 1:
        case 2:
        case 3:
          return true;
        default:
          break;
      }
    }

    // Covers callers that pass the Type object itself rather than a numeric id.
    if (Type.INTEGER.equals(typeIdObject)) {
      return true;
    }

    if (Type.DOUBLE.equals(typeIdObject)) {
      return true;
    }

    if (Type.STRING.equals(typeIdObject)) {
      return true;
    }

    return false;
  }
}
