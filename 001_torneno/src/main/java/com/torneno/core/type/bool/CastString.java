/*
 * Converts text to the boolean integer constants by its first character alone: '1', 't', 'T', 'y'
 * or 'Y' gives true, and any other first character gives false, so "0", "no" and "x" are all
 * false. Null or empty text gives a default chosen by the caller.
 */
package com.torneno.core.type.bool;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;

public class CastString extends Cast {
  /**
   * The cast maps null or empty strings to null, while the one-argument castString maps them to
   * false.
   */
  private static final Integer SCALAR_NULL_STRING_TO_BOOLEAN = null;

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return (T) castString(value, SCALAR_NULL_STRING_TO_BOOLEAN);
  }

  public static Integer castString(Object value) {
    return (castString(value, Constants.BOOLEAN_FALSE));
  }

  public static Integer castString(Object value, Integer booleanOnNull) {
    final String string;

    if (null == value) {
      return (booleanOnNull);
    } else if (0 == (string = String.valueOf(value)).length()) {
      return (booleanOnNull);
    } else {
      switch (string.charAt(0)) {
        case '1':
        case 't':
        case 'T':
        case 'y':
        case 'Y':
          return (Constants.BOOLEAN_TRUE);
        default:
          return (Constants.BOOLEAN_FALSE);
      }
    }
  }
}
