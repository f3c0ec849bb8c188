/*
 * Formats an integer value as text. Sentinel values map to an empty string or to infinity symbols,
 * and any other value is printed plainly or through the target datatype's mask in the session
 * locale.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastInteger extends Cast {

  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }
    Number number = valueOf((Number) value);
    if (number == null) {
      return (T) "";
    }
    int ivalue = number.intValue();
    // Integer.MIN_VALUE is treated like null and rendered empty, while MAX_VALUE and its negation
    // become positive and negative infinity.
    if (ivalue == Integer.MIN_VALUE) {
      return (T) "";
    }
    if (ivalue == Integer.MAX_VALUE) {
      return (T) "\u221e";
    }
    if (ivalue == -Integer.MAX_VALUE) {
      return (T) "-\u221e";
    }
    String mask = null;
    try {
      mask = to.getDatatype().getMask();
    } catch (InvalidTypeException e) {
    }

    // A missing mask, an empty mask or an InvalidTypeException all fall back to plain decimal
    // digits.
    if (mask == null || mask.length() == 0) {
      return (T) Integer.toString(ivalue);
    }

    return (T) Format.formatTextNumeric(ivalue, mask, session.getLocale());
  }

}
