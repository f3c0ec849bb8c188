/*
 * Writes the bare literal null for every input. Type, value, cast type and context are all
 * ignored, so no cast wrapper is ever added.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Creates an expression which represents null value.
 */
public class NullConverter extends ExpressionWriter {

  @Override
  public String convert(
      Type type,
      Object value,
      Value expressionValue,
      int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      AppianScriptContext context,
      Type forcedCastType) {

    // Returned even when forcedCastType is set, unlike converters that wrap null in a cast
    // expression.
    return "null";
  }

}
