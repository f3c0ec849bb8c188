/*
 * Writes a knowledge center value as its string form inside fn!toknowledgecenter, or bare when
 * forcedCastType is the knowledge center type.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class KnowledgeCenterConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context, Type forcedCastType) {
    if (value == null || type.isNull(value)) {
      // A null value, or one the type reports as null, becomes bare null under that forced cast
      // and fn!toknowledgecenter(null) otherwise; for example, value 9 with no cast gives
      // fn!toknowledgecenter(9).
      return Type.KNOWLEDGE_CENTER.equals(forcedCastType) ? "null" : "fn!toknowledgecenter(null)";
    }
    return Type.KNOWLEDGE_CENTER.equals(forcedCastType) ? value.toString() : "fn!toknowledgecenter(" + value + ")";
  }
}
