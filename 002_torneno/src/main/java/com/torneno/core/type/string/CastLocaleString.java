package com.torneno.core.type.string;

import com.torneno.core.Localization;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.LocaleString;

import java.util.Locale;

/**
 * Cast LocaleString to String.
 */
public class CastLocaleString extends
    Cast
{

  /**
   * @return a string in the locale of the given session associated with the given
   *     locale string, null if the given object is null.
   */
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    // Unlike most casts here, a null value maps to null, not to the empty string.
    if (value == null || from.isNull(value)) {
      return null;
    }
    LocaleString localeString;
    if (value instanceof LocaleString) {
      localeString = (LocaleString) value;
    } else {
      // Values that are not a LocaleString are wrapped from their string form.
      localeString = new LocaleString(String.valueOf(value));
    }
    Locale locale = session.getLocale();
    // The session locale passes through validateLocale before the lookup.
    locale = Localization.validateLocale(locale);
    return (T) localeString.get(locale);
  }

}
