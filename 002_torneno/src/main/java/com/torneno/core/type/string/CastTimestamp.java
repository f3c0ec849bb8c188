/*
 * Formats a timestamp held as a double, using the target datatype's mask. When that mask is empty,
 * the session locale's timestamp pattern is used instead, and the result is produced by
 * Text.format on a TIMESTAMP value.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTimestamp 
  extends Cast
{
  public CastTimestamp()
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
    Number number = valueOf ((Number)value);
    if (number == null)
    {
      return (T)"";
    }
    double dvalue = number.doubleValue();

    // NaN gives an empty string, and the two infinities print as the infinity sign with or without
    // a minus, so Text.format never sees them.
    if (Double.isNaN(dvalue))
    {
      return (T)"";
    }
    if (Double.POSITIVE_INFINITY == dvalue)
    {
      return (T)"\u221E";
    }
    if (Double.NEGATIVE_INFINITY == dvalue)
    {
      return (T)"-\u221E";
    }

    String mask = null;
    try 
    {
      mask = to.getDatatype().getMask();
    }
    catch (InvalidTypeException ite) {}

    return (T)format(dvalue, session, mask);
  }

  private static String format(double ddate, Session session, String mask)
  {
    // With no mask and no session, the null or empty mask is passed to Text.format unchanged.
    if (((null == mask) || (0 == mask.length())) && (null != session))
    {
      mask = Localization.getTimestamp(session.getLocale());
    }
    return Text.format(Type.TIMESTAMP.valueOf(Double.valueOf(ddate)), mask, session);
  }
}
