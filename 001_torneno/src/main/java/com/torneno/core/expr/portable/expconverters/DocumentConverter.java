package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class DocumentConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type castedType) {
    if (value == null || type.isNull(value)) {
      return Type.DOCUMENT.equals(castedType) ? "null" : "fn!todocument(null)";
    }
    return Type.DOCUMENT.equals(castedType) ? value.toString() : "fn!todocument(" + value + ")";
  }
}
