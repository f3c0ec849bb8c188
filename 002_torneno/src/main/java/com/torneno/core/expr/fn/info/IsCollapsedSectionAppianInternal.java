/*
 * Reports whether the first argument is a section layout that starts out collapsed. For a value of
 * the section layout type, it reads the collapsible and initially-collapsed flags from the value's
 * foreign attributes and returns true only when both are set. A value of any other type gives
 * false.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.Data;
import com.torneno.core.expr.portable.cdt.SectionLayoutConstants;

import java.util.Objects;

import com.torneno.core.expr.exceptions.ScriptException;

public class IsCollapsedSectionAppianInternal extends Function {
  public static final String FN_NAME = "iscollapsedsection_appian_internal";

  @Override
  public Value<Integer> eval(final EvalPath evalPath, final Value[] values, final AppianScriptContext context) throws ScriptException {
    Objects.requireNonNull(values, "Value must be provided");
    Objects.requireNonNull(context, "Context must be provided");
    // Only the first argument is ever read. Extra arguments are ignored, while an empty array
    // raises a count error that names one as both the minimum and the maximum.
    if (values.length < 1) {
      throw new ParameterCountException(1, 1, values.length);
    }
    final Value<?> value = values[0];

    if (Type.getType(SectionLayoutConstants.QNAME).equals(value.getType())) {
      boolean isCollapsible = getBooleanForeignAttribute(value, "isCollapsible", context);
      boolean isInitiallyCollapsed = getBooleanForeignAttribute(value, "isInitiallyCollapsed", context);
      return toBooleanType(isCollapsible && isInitiallyCollapsed);
    }
    return Value.FALSE;
  }

  private boolean getBooleanForeignAttribute(Value<?> component, String attributeName, AppianScriptContext context)  {
    final Value[] index = new Value[] {
        Type.STRING.valueOf("@attributes"),
        Type.STRING.valueOf("@anyAttribute"),
        Type.STRING.valueOf(attributeName)
    };
    final Value booleanValue = Data.select(component, index, Value.FALSE, context.getSession());
    return booleanValue.booleanValue();
  }

  private Value<Integer> toBooleanType(boolean booleanValue) {
    return booleanValue ? Value.TRUE : Value.FALSE;
  }
}
