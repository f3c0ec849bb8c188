/*
 * Expression function that returns a boolean saying whether a primary key component may be
 * configured. It returns false once primary keys exist, and otherwise true for the listed Integer
 * ids or for a value equal to the integer, double or string Type constant.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;

public class CanConfigurePrimaryKeyComponent extends Function implements Constants {

  private static final long serialVersionUID = 1L;
  public static final Id FUNCTION_ID = new Id(Domain.SYS,"canconfigureprimarykeycomponent");

  @Override
  public boolean supportsKeywords() {
    return false;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
    // Takes exactly two arguments: a boolean saying whether primary keys already exist, and the
    // type identifier object.
    check(value, 2, 2);

    try {
      return Type.BOOLEAN.valueOf(canConfigurePrimaryKeyComponent(value[0].booleanValue(), value[1].getValue()) ? BOOLEAN_TRUE : BOOLEAN_FALSE);
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  private static boolean canConfigurePrimaryKeyComponent(boolean hasPrimaryKeys, Object typeIdObject){
    // Existing primary keys rule out configuration whatever the type, so (true, 1) gives false.
    if (hasPrimaryKeys){
      return false;
    } else if (typeIdObject instanceof Integer){
      int typeId = (Integer) typeIdObject;
      // Type ids 1, 2 and 3 are the integer, double and text types
      switch (typeId) {
      case 1:
      case 2:
      case 3:
        return true;
      default:
        break;
      }
    }

    // Reached by non-Integer identifiers and by Integer ids outside 1 to 3; they fall back to
    // equality with the Type constants, and anything else gives false.
    if (Type.INTEGER.equals(typeIdObject)) {
      return true;
    }
    if (Type.DOUBLE.equals(typeIdObject)) {
      return true;
    }
    return Type.STRING.equals(typeIdObject);
  }
}
