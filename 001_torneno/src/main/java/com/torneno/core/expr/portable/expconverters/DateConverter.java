/*
 * Turns a date value, held as an Integer, into expression text by building a GMT calendar from it
 * and writing that calendar as a date expression.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Calendar;
import java.util.Map;

public class DateConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type forcedCastType) {
    // A null value, or one the type reports as null, becomes a null cast to Date, with
    // simplifyMask and forcedCastType deciding how the cast is shown.
    if (value == null || type.isNull(value)) {
      return displayCastExpression(Type.DATE, "null", simplifyMask, forcedCastType);
    }
    // Any non-null value must be an Integer, otherwise this cast throws ClassCastException.
    final Calendar cal = getGmtCalendarFromDateValue((Integer) value);
    return dateToExpression(cal);
  }
}
