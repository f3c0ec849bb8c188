package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;

/**
 * Checks if a component's label or test label matches the value passed in.
 */
public class EqualsEffectiveComponentLabelAppianInternalMinimal extends PublicFunction {
  public static final String FN_NAME = "equalsEffectiveComponentLabel_appian_internal";

  @Override
  public Value eval(EvalPath evalPath,
      Value[] values,
      AppianScriptContext context) {
    super.check(values, 2, 2);
    return equalsEffectiveComponentLabel(context, values[0], values[1]);
  }

  /**
   * Compares against the component's label first, then its test label, using exact case-sensitive
   * equality; TRUE on the first match. A null comparison value or null string form counts as "".
   * Any failure while converting it returns FALSE.
   */
  public static Value equalsEffectiveComponentLabel(AppianScriptContext context,
      Value componentValue, Value comparisonStrValue) {
    // Get the string for the value to compare against
    String comparisonStr = "";
    try {
      Value v = comparisonStrValue;
      if (v != null) {
        v = v.getRuntimeValue();
        if (v != null) {
          comparisonStr = v.toString(context);
          if (comparisonStr == null) {
            comparisonStr = "";
          }
        }
      }
    } catch (Exception e) {
      // if anything went wrong, then just return false
      return Value.FALSE;
    }

    Value comp = componentValue.getRuntimeValue();

    String labelStr = "";
    try {
      Value v = GetEffectiveComponentLabelAppianInternalMinimal.getComponentLabel(comp);
      if (v != null) {
        v = v.getRuntimeValue();
        if (v != null) {
          labelStr = v.toString(context);
        }

        // Only compared when a label value exists; a mismatch and a missing label both fall
        // through to the test label.
        if (comparisonStr.equals(labelStr)) {
          return Value.TRUE;
        }
      }
    } catch (Exception e1) {
      // continue to the next part, in which we try to get the component's test label
    }

    labelStr = "";
    try {
      Value v = GetEffectiveComponentLabelAppianInternalMinimal.getComponentTestLabel(comp);
      if (v != null) {
        labelStr = v.toString(context);
        if (comparisonStr.equals(labelStr)) {
          return Value.TRUE;
        }
      }
    } catch (Exception e) {
      // fall through and return FALSE
    }
    return Value.FALSE;
  }
}
