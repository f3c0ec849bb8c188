/*
 * Writes a Double as expression text. Null becomes a decimal null, and the two infinities become
 * the matching infinity functions. Any other value uses String.valueOf.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class DoubleConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type forcedCastType) {
    final Double dvalue = (Double) value;
    if (value == null || type.isNull(value)) {
      // When forcedCastType is Double, the caller supplies the cast, so a bare null is written.
      return Type.DOUBLE.equals(forcedCastType) ? "null" : "fn!todecimal(null)";
    }

    if( dvalue.equals(Double.POSITIVE_INFINITY)){
      return "fn!positiveinfinity()";     }
    if( dvalue.equals(Double.NEGATIVE_INFINITY)){
      return "fn!negativeinfinity()";
    }

    // For example, 2.5 gives "2.5" and 1e20 gives "1.0E20", the Java Double text form.
    return String.valueOf(value);
  }
}
