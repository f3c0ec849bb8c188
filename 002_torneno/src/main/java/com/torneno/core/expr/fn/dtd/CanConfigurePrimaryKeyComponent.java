package com.torneno.core.expr.fn.dtd;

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
 * Expression function taking whether the CDT already has a primary key and the field's type, given
 * as either an Integer id or a Type, and returning a boolean.
 */
public class CanConfigurePrimaryKeyComponent extends Function implements Constants {
  private static final long serialVersionUID = 1L;

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "canconfigureprimarykeycomponent");

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] v, AppianScriptContext asc) throws ScriptException {
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    // Exactly two arguments are required.
    check(v, 2, 2);

    try {
      return Type.BOOLEAN.valueOf(
          canConfigurePrimaryKeyComponent(v[0].booleanValue(), v[1].getValue()) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  /**
   * Determines if a primary key can be configured on a CDT field based upon
   * whether another field on the same CDT already has a primary key set and if
   * the type of the current field allows a primary key to be set
   *
   * @param hasPrimaryKeys currently set on the CDT
   * @param fieldTypeId    type id or type of the field
   * @return true if a primary key can be configured
   */
  private static boolean canConfigurePrimaryKeyComponent(boolean hasPrimaryKeys, Object fieldTypeId) {
    // A CDT carries only one primary key field, so an existing key rules out every other field
    // whatever its type.
    if (hasPrimaryKeys) {
      return false;
    }

    // An Integer argument is matched only against ids 1, 2 and 3; any other Integer is not a Type,
    // so it ends as false.
    if (fieldTypeId instanceof Integer) {
      int type = (Integer) fieldTypeId;
      switch (type) {
      case 1:
      case 2:
      case 3:
        return true;
      }
    }

    // A Type argument is accepted only for INTEGER, DOUBLE or STRING.
    if (Type.INTEGER.equals(fieldTypeId)) {
      return true;
    }

    if (Type.DOUBLE.equals(fieldTypeId)) {
      return true;
    }

    if (Type.STRING.equals(fieldTypeId)) {
      return true;
    }

    return false;
  }
}
