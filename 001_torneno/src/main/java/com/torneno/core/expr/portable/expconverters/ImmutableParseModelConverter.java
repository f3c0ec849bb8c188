/*
 * Writes a parse model value as its identifier text and returns null, not the text "null", for a
 * null value, so a caller gets no expression text in that case; every other argument is ignored.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.ImmutableParseModel;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class ImmutableParseModelConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
                        Map<Type, ExpressionWriter> customConverters, AppianScriptContext context, Type forcedCastType) {
    return value == null ? null : ((ImmutableParseModel) value).getIdentifier();
  }
}
