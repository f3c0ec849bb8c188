/*
 * Converts a numeric time value to display text. Null, unconvertible and Integer.MIN_VALUE inputs
 * give "", while Integer.MAX_VALUE and its negation give "∞" and "-∞". Any other value goes to
 * Text.format with the target datatype's mask, or with the session locale's time pattern when that
 * mask is null or empty.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTime extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    }
    int ivalue = number.intValue();
    // These checks compare the truncated int, so -2147483648 prints "" while -2147483647 prints
    // "-∞".
    if (ivalue == Integer.MIN_VALUE) {
      return (T) "";
    }
    if (ivalue == Integer.MAX_VALUE) {
      return (T) "∞";
    }
    if (ivalue == -Integer.MAX_VALUE) {
      return (T) "-∞";
    }

    String mask = null;
    try {
      mask = to.getDatatype().getMask();
    }
    catch (InvalidTypeException e) {
    }

    return (T) format(ivalue, session, mask);
  }

  private static String format(int ddate, Session session, String mask) {
    Localization localization = EvaluationEnvironment.getLocalization();
    if (null == mask || 0 == mask.length()) {
      if (null != session) {
        mask = localization.getTime(session.getLocale());
      }
    }

    return Text.format(Type.TIME.valueOf(ddate), mask, session, localization, EvaluationEnvironment.getPortableDateTimeFormatter());
  }
}
