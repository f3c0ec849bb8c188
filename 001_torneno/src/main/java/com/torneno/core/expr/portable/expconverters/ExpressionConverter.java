/*
 * Writes an expression-typed value in one of three forms chosen by simplifyMask bits: wrapped in
 * an internal conversion function, emitted as raw expression text, or written as a string literal
 * cast to the Expression type.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ConvertToAppianExpression;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Map;

public class ExpressionConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask, Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters, AppianScriptContext context, Type forcedCastType) {

    // Null values become the empty string, so every branch below receives text.
    String expr = (value == null || type.isNull(value)) ? "" : String.valueOf(value);

    // Bit 0x20 is checked first and wins when both 0x20 and 0x40 are set.
    if ((simplifyMask & 0x20) != 0) {
      return "fn!toExpressionType_appian_internal(" + expr + ")";
    } else if ((simplifyMask & 0x40) != 0) {
      // With bit 0x40, empty text is replaced by a cast of an empty string to the Expression type;
      // any other text is returned unchanged.
      if (expr.length() == 0) {
        return "fn!cast('type!{http://www.appian.com/ae/types/2009}Expression', \"\")";
      } else {
        return expr;
      }
    }
    // Write the expression as a string literal
    expr = ConvertToAppianExpression.of(Type.STRING.valueOf(expr));
    return displayCastExpression(Type.EXPRESSION, expr, simplifyMask, forcedCastType);
  }
}
