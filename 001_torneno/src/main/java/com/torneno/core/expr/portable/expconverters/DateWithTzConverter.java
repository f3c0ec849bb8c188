/*
 * Writes a date-with-timezone value as expression text, wrapping it in fn!todate unless the caller
 * forces the date-with-timezone type, in which case the bare form is returned.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.DateWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Calendar;
import java.util.Map;

public class DateWithTzConverter extends ExpressionWriter {

  @Override
  public String convert(Type type, Object value, Value expressionValue, int simplifyMask,
      Map<Type, String> typeToWrapperRuleMap, Map<Type, ExpressionWriter> customConverters, AppianScriptContext context,
      Type forcedCastType) {

    // Casting null succeeds, so this can run before the null check; a non-null value must be a
    // DateWithTimezone.
    final DateWithTimezone dateValue = (DateWithTimezone) value;

    if (value == null || dateValue.isNull()) {
      return Type.DATE_WITH_TZ.equals(forcedCastType) ? "null" : "fn!todate(null)";
    }
    final Calendar cal = getGmtCalendarFromDateValue(dateValue.intValue());
    String str = dateToExpression(cal);
    // For example, with forcedCastType DATE_WITH_TZ the date expression is returned unchanged,
    // while any other or a null forcedCastType gives fn!todate(<expr>).
    return Type.DATE_WITH_TZ.equals(forcedCastType) ? str : "fn!todate(" + str + ")";
  }
}
