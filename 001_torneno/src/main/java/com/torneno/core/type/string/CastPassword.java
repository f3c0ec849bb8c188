/*
 * Hides a value behind a run of mask text exactly as long as the value's string form. It uses the
 * source datatype's mask, or an asterisk when none is set.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastPassword extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session) {
    if (value == null) {
      return (T) "";
    }

    String mask = null;
    try {
      mask = from.getDatatype().getMask();
    } catch (InvalidTypeException e) {
    }

    return (T) applyMask(value, mask);
  }

  public static String applyMask(Object value, String mask) {
    if (mask == null || mask.length() == 0) {
      mask = "*";
    }

    if (value == null) {
      value = "";
    }

    String string = value.toString();

    StringBuilder sb = new StringBuilder();
    while (sb.length() < string.length()) {
      sb.append(mask);
    }
    // Repeating the mask can overshoot, so the builder is cut back to the exact length. With mask
    // "ab" and value "hello", the result is "ababa".
    sb.setLength(string.length());

    return sb.toString();
  }

}
