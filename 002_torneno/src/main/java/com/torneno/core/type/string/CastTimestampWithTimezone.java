/*
 * Formats a timestamp-with-timezone value, using the target datatype's mask or else the session
 * locale's timestamp pattern. The whole value, not only its numeric part, is handed to Text.format
 * as a TIMESTAMP_WITH_TZ.
 */
package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.expr.fn.text.Text;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastTimestampWithTimezone
  extends Cast
{
  public CastTimestampWithTimezone()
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
    TimestampWithTimezone v = (TimestampWithTimezone)value;
    // Only the numeric timestamp is checked for NaN and the infinities. Those cases are answered
    // here before any formatting.
    double dvalue = v.getTimestamp();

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

    return (T)format(v, session, mask);
  }

  private static String format(TimestampWithTimezone ddate, Session session, String mask)
  {
    // This is the same locale timestamp pattern that plain timestamps use. With no session and no
    // mask, the mask passes through unchanged.
    if (((null == mask) || (0 == mask.length())) && (null != session))
    {
      mask = Localization.getTimestamp(session.getLocale());
    }
    return Text.format(Type.TIMESTAMP_WITH_TZ.valueOf(ddate), mask, session);
  }
}
