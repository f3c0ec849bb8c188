/*
 * Supplies a fixed integer list as the value of a zero-argument function. The list is built once
 * when the class loads, and the same Value object is handed back on every call.
 */
package com.torneno.core.expr.fn.designer;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.ReevaluationMetrics;

/**
 * Returns a {@code List<Integer>} of the design object type ids a rule input can be bound to.
 */
public class RuleInputDesignObjectTypeIdsConstant extends Function implements Constants {

  private static final long serialVersionUID = 1L;

  public static final Id FUNCTION_ID = new Id(Domain.SYS, "designerruleinputdesignobjecttypeidsconstant");

  private static Integer[] TYPE_IDS = new Integer[] { 20, 63, 40, 60, 61, 39, 80, 82, 13, 28, 35, 12, 16, 5, 41, 19, 120, 163, 140, 160, 161, 139, 180, 182, 113, 128, 135,
      112, 116, 105, 141, 119, 115, 123, 202, 183, 229, 185, 237, 219, 187, 221, 127, 233, 15, 23, 200, 83, 228, 85, 236, 218, 87, 220, 27, 232 };

  private static Value RULE_INPUT_DESIGN_OBJECT_TYPE_IDS = Type.LIST_OF_INTEGER.valueOf(TYPE_IDS);

  @Override
  public boolean supportsKeywords() {
    // Keyword arguments are not accepted, so callers can only use the empty positional form.
    return false;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // BODY metrics timing brackets the call, and the finally block stops it after the constant is
    // returned.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    check(value, 0, 0);
    try {
      return RULE_INPUT_DESIGN_OBJECT_TYPE_IDS;
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }
}
