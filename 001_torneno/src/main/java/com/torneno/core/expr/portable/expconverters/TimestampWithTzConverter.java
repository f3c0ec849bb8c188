/*
 * Writes a timestamp-with-timezone value as expression text. The text is wrapped in
 * fn!todatetime(...) unless the forced cast type is already the timestamp-with-timezone type. A
 * non-null value's double is turned into milliseconds by Cast.toJavaTimestamp, then into a GMT
 * calendar. timestampToExpression then builds the literal from both the calendar and the raw
 * double.
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;

import java.util.Calendar;
import java.util.Map;

public class TimestampWithTzConverter extends ExpressionWriter {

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
    TimestampWithTimezone tsValue = (TimestampWithTimezone) value;
    // `value == null` is tested before isNull, so isNull is never called on a null reference; the
    // cast above is harmless on null.
    if (value == null || tsValue.isNull()) {
      // A bare "null" is enough only when the forced cast already names this type; otherwise the
      // fn!todatetime wrapper keeps the null typed.
      return Type.TIMESTAMP_WITH_TZ.equals(forcedCastType) ? "null" : "fn!todatetime(null)";
    } else {
      double val = tsValue.doubleValue();
      long millis = Cast.toJavaTimestamp(val);
      Calendar date = getGmtCalendarFromMillis(millis);
      String expr = timestampToExpression(date, val);
      return Type.TIMESTAMP_WITH_TZ.equals((forcedCastType))
          ? expr
          : "fn!todatetime(" + expr + ")";
    }
  }
}
