/*
 * Writes a group value as its string form inside fn!togroup, or bare when castedType is Group, so
 * that the caller's cast supplies the type.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class GroupConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type castedType) {
    if (value == null || type.isNull(value)) {
      // For example, value 3 with a null castedType gives fn!togroup(3), and null with castedType
      // Group gives null.
      return Type.GROUP.equals(castedType) ? "null" : "fn!togroup(null)";
    }
    return Type.GROUP.equals(castedType) ? value.toString() : "fn!togroup(" + value + ")";
  }
}
