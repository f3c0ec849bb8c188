/*
 * Wraps a value in a LocaleString after first casting it to CHARSTRING through Data.cast, so the
 * source type only needs a cast to CHARSTRING.
 */
package com.torneno.core.type.locale_string;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/*
 * This cast produces a LocaleString value from a value cast to CHARSTRING.
 */
public class CastString extends Cast {
  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // Null returns before Data.cast runs, so a null source gives null rather than a LocaleString.
    if (value == null) {
      return null;
    }

    String string = Data.cast(Type.CHARSTRING, from, value, session);

    return (T) new LocaleString(string);
  }
}
