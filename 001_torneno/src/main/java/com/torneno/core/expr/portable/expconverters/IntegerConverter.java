/*
 * Writes an Integer as its decimal text, with null written as bare null when forcedCastType is
 * Integer and as fn!tointeger(null) otherwise.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class IntegerConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type forcedCastType) {
    if (value == null || type.isNull(value)) {
      return Type.INTEGER.equals(forcedCastType) ? "null" : "fn!tointeger(null)";
    }

    // For example, 42 gives "42" with or without a forced Integer cast.
    return Type.INTEGER.equals(forcedCastType) ? value.toString() : String.valueOf(value);
  }
}
