/*
 * Tests whether all arguments are exactly equal and returns a BOOLEAN. The first argument,
 * converted with external for the session, is compared with equals against each later one, and the
 * first mismatch gives false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.Set;

public class Exact extends PublicFunction {
  public static final String FN_NAME = "exact";

  /**
   * When true, the arguments are validated with nullCheck instead of check.
   */
  private static boolean BACKWARD_BUG_COMPATIBLE = true;

  /**
   * The flag is static, so changing it switches argument validation for every Exact call at once,
   * not only for one call.
   */
  public static void setBackwardBugCompatible(boolean backwardBugCompatible) {
    BACKWARD_BUG_COMPATIBLE = backwardBugCompatible;
  }

  public static boolean isBackwardBugCompatible() {
    return BACKWARD_BUG_COMPATIBLE;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    if (BACKWARD_BUG_COMPATIBLE) {
      nullCheck(value, 2);
    } else {
      check(value, 2);
    }
    try {
      Value base = value[0].external(context.getSession());
      int length = value.length;
      // Starts at index 1 because index 0 is the base. The base is compared with the second
      // argument, then the third, and so on, stopping at the first unequal pair.
      for (int i = 1; i < length; i++) {
        Value compare = value[i].external(context.getSession());
        if (!base.equals(compare)) {
          return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
        }
      }
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    } catch (Exception e) {
      // Values that cannot be compared are not exact
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
  }

  /**
   * Analysis always reports a BOOLEAN result, whatever the argument structures are.
   */
  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.BOOLEAN);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
