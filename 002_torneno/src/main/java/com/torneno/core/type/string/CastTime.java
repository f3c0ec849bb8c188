/*
 * Formats a time held as an int, using the target datatype's mask. When that mask is empty, the
 * session locale's time pattern is used instead, and the result is produced by Text.format on a
 * TIME value.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTime 
  extends Cast
{
  public CastTime()
  {
    super();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return (T)"";
    }
    // A null result from the inherited valueOf also yields an empty string.
    Number number = valueOf ((Number)value);
    if (number == null)
    {
      return (T)"";
    }
    int ivalue = number.intValue();

    // Integer.MIN_VALUE is treated like null. Integer.MAX_VALUE and its negation print as the
    // infinity sign, the latter with a leading minus.
    if (ivalue == Integer.MIN_VALUE)
    {
      return (T)"";
    }
    if (ivalue == Integer.MAX_VALUE)
    {
      return (T)"\u221E";
    }
    if (ivalue == -Integer.MAX_VALUE)
    {
      return (T)"-\u221E";
    }

    String mask = null;
    try 
    {
      mask = to.getDatatype().getMask();
    }
    catch (InvalidTypeException ite) {}

    return (T)format(ivalue, session, mask);
  }

  private static String format(int ddate, Session session, String mask)
  {
    // With no mask and no session, the null or empty mask is passed to Text.format unchanged.
    if (((null == mask) || (0 == mask.length())) && (null != session))
    {
      mask = Localization.getTime(session.getLocale());
    }
    return Text.format(Type.TIME.valueOf(Integer.valueOf(ddate)), mask, session);
  }
}
