/*
 * Formats an integer key as its source type name and value in brackets; the value part follows the
 * same special-value and mask rules as CastInteger.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastIntegerKey extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    String s = null;
    if (value == null)
      s = "";
    else {
      Number n = valueOf((Number)value);
      if (n == null)
        s = "";
      else {
        int nvalue = n.intValue();
        // MIN_VALUE maps to an empty value part, and MAX_VALUE and -MAX_VALUE map to signed
        // infinity.
        if (nvalue == Integer.MIN_VALUE)
          s = "";
      else if (nvalue == Integer.MAX_VALUE)
        s = "\u221E";
      else if (nvalue == -Integer.MAX_VALUE)
        s = "-\u221E";
      else {
          String mask = null;
          try {
            mask = to.getDatatype().getMask();
          }
          catch (InvalidTypeException e) {
          }
          if (mask == null || mask.length() == 0)
            s = Integer.toString(nvalue);
          else
            s = Format.formatTextNumeric(nvalue, mask, session.getLocale());
        }
      }
    }
    // The brackets and type name are added even when s is empty, e.g. a type named Order with
    // value 42 gives [Order:42], and a null value gives [Order:].
    return (T)("[" + from.getTypeName() + ":" + s + "]");
  }
}
