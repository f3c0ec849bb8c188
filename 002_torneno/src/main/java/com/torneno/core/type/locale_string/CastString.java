package com.torneno.core.type.locale_string;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Turns any value into a LocaleString by first converting it to CHARSTRING through Data.cast, then
 * wrapping the resulting string; a null value returns null.
 */
public class CastString extends Cast {
  @Override
  public <T>T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if( value == null)
      return null;
    
    String string = (String)Data.cast(Type.CHARSTRING, from, value, session);
    return (T)new LocaleString(string);
  }
}
