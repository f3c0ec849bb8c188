/*
 * Renders an integer as a tagged key string. The number is formatted with the same sentinel and
 * mask handling as a plain integer cast, then wrapped with the source type name.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastIntegerKey extends Cast {
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    String core = null;
    if (value == null) {
      core = "";
    } else {
      Number number = valueOf((Number) value);
      if (number == null) {
        core = "";
      } else {
        int ivalue = number.intValue();

        if (ivalue == Integer.MIN_VALUE) {
          core = "";
        } else if (ivalue == Integer.MAX_VALUE) {
          core = "\u221e";
        } else if (ivalue == -Integer.MAX_VALUE) {
          core = "-\u221e";
        } else {
          String mask = null;
          try {
            mask = to.getDatatype().getMask();
          } catch (InvalidTypeException e) {
          }
          if (mask == null || mask.length() == 0) {
            core = Integer.toString(ivalue);
          } else {
            core = Format.formatTextNumeric(ivalue, mask, session.getLocale());
          }
        }
      }
    }

    // The brackets and type name are added even for null or sentinel input. For a type named X, a
    // null value yields "[X:]" and 5 yields "[X:5]" when no mask is set.
    return (T) ("[" + from.getTypeName() + ":" + core + "]");
  }
}
