/*
 * Renders a timestamp that carries a time zone as text. Only its numeric timestamp is checked for
 * NaN and the infinities, which give "", "∞" and "-∞". Otherwise the whole object, zone included,
 * passes through Type.TIMESTAMP_WITH_TZ.valueOf to Text.format, using the datatype mask or else
 * the locale's timestamp pattern.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTimestampWithTimezone extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }

    // No Number conversion is tried here, so a value that is not a TimestampWithTimezone fails
    // with a ClassCastException.
    TimestampWithTimezone v = (TimestampWithTimezone) value;
    double dvalue = v.getTimestamp();
    if (Double.isNaN(dvalue)) {
      return (T) "";
    }
    if (Double.POSITIVE_INFINITY == dvalue) {
      return (T) "∞";
    }
    if (Double.NEGATIVE_INFINITY == dvalue) {
      return (T) "-∞";
    }

    String mask = null;
    try {
      mask = to.getDatatype().getMask();
    }
    catch (InvalidTypeException e) {
    }

    return (T) format(v, session, mask);
  }

  private static String format(TimestampWithTimezone ddate, Session session, String mask) {
    Localization localization = EvaluationEnvironment.getLocalization();
    if (null == mask || 0 == mask.length()) {
      if (null != session) {
        mask = localization.getTimestamp(session.getLocale());
      }
    }

    return Text.format(Type.TIMESTAMP_WITH_TZ.valueOf(ddate), mask, session, localization, EvaluationEnvironment.getPortableDateTimeFormatter());
  }

}
