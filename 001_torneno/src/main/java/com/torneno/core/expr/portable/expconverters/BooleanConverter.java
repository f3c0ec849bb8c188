/*
 * Writes a value stored as a number as a boolean literal.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class BooleanConverter extends  ExpressionWriter {
  @Override
  public String convert(com.torneno.core.expr.portable.Type t, Object objectValue, Value v, int simplifyMask, Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType) {
    if (objectValue == null || t.isNull(objectValue)) {
      // If the caller already forces Boolean, a bare null is written; otherwise fn!toboolean(null)
      // keeps the boolean type.
      return Type.BOOLEAN.equals(forcedCastType)? "null" : "fn!toboolean(null)";
    }
    Number number = (Number)objectValue;

    // Any nonzero int value counts as true: 2 gives "true" and 0 gives "false".
    return number.intValue() != 0 ? "true" : "false";
  }
}
