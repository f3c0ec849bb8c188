/*
 * Writes encrypted text in one of two ways. When bit 0x400 of simplifyMask is clear, the value
 * goes through the shared internalizing converter. When the bit is set, it is written as a plain
 * string literal, which is allowed only for null or the empty string.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.AllowListAwareExpressionWriter;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class EncryptedTextConverter extends ExpressionWriter {

  /**
   * A single instance, created when the class loads, serves every call.
   */
  private static final AllowListAwareExpressionWriter INTERNALIZER = new InternalizeConverter();

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, AppianScriptContext context, Type castedType) {

    if ((simplifyMask & 0x400) != 0x400) {
      // When bit 0x400 is clear, the whole Value is handed over with no allow list and
      // internalized whatever its content.
      return INTERNALIZER.convert(expressionValue, simplifyMask, typeToWrapperRuleMap, customConverters, null, context, castedType);
    }
    if (value != null && !"".equals(value)) {
      throw new IllegalArgumentException("Could not convert type [" + type + "]");  // Only the EMPTY string value can be encoded.
    }
    // Reached only with null or ""; the literal text comes from StringConverter.convert.
    return StringConverter.convert((String) value);
  }
}
