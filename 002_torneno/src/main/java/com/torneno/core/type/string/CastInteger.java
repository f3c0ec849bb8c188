/*
 * Formats an integer value as text, applying the target datatype's mask when one is set.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastInteger extends
    Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
      return (T) "";
    // valueOf comes from Cast; a null result is treated like a null value.
    Number n = valueOf((Number) value);
    if (n == null)
      return (T) "";
    int nvalue = n.intValue();
    // Integer.MIN_VALUE prints as empty text, while MAX_VALUE and -MAX_VALUE print as signed
    // infinity.
    if (nvalue == Integer.MIN_VALUE)
      return (T) "";
	if (nvalue == Integer.MAX_VALUE)
		return (T) "\u221E";
	if (nvalue == -Integer.MAX_VALUE)
		return (T) "-\u221E";
    String mask = null;
    try {
      mask = to.getDatatype().getMask();
    }
    catch (InvalidTypeException e) {
    }
    // With no usable mask, 42 gives "42"; otherwise Format applies the mask with the session
    // locale.
    if (mask == null || mask.length() == 0)
      return (T) Integer.toString(nvalue);
    return (T) Format.formatTextNumeric(nvalue, mask, session.getLocale());
  }
}
