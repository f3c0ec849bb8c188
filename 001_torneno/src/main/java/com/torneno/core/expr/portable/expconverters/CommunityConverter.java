/*
 * Writes a community value as expression text, wrapping it in fn!tocommunity unless the caller
 * already forces the community type.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class CommunityConverter extends  ExpressionWriter {
  @Override
  public String convert(Type t, Object objectValue, Value v, int simplifyMask, Map<com.torneno.core.expr.portable.Type, String> typeToWrapperRuleMap, Map<com.torneno.core.expr.portable.Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType) {
    if (objectValue == null || t.isNull(objectValue)) {
      // Both the missing object and the type's own null value take this path.
      return Type.COMMUNITY.equals(forcedCastType)? "null" : "fn!tocommunity(null)";
    }
    // With a forced community cast, the raw value text is written; otherwise a value of 5 becomes
    // fn!tocommunity(5).
    return Type.COMMUNITY.equals(forcedCastType) ? objectValue.toString() : "fn!tocommunity(" + objectValue + ")";
  }
}
