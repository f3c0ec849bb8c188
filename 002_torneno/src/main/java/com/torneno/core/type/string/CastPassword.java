/*
 * Hides a value by replacing its characters with text built from the target datatype's mask, so
 * only the original length shows.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastPassword extends Cast
{
  public <T> T cast(Type<T> to, Type from, Object value, com.torneno.core.expr.portable.common.Session session)
  {
    if (value == null)
      return (T) "";
    //Get the MASK associated with the datatypebean
    String mask = null;
    try {
      mask = to.getDatatype().getMask();
    }
    catch (InvalidTypeException e) {
    }
    return (T) applyMask(value, mask);
  }

  public static String applyMask(Object value, String mask) {
    // A null or empty mask falls back to "*".
    if (mask == null || mask.length() == 0)
      mask = "*";
    if (value == null)
      value = "";
    String string = value.toString();
    StringBuilder sb = new StringBuilder();
    // The mask is repeated until it covers the value and then cut to the value's length, e.g.
    // "abc" with mask "12" gives "121".
    while (sb.length() < string.length()) {
      sb.append(mask);
    }
    sb.setLength(string.length());
    return sb.toString();
  }
}
