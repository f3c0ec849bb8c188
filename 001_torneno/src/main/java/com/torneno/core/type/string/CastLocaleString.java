/*
 * Returns the localized text of a LocaleString for the session's locale. Any other value's string
 * form is first wrapped in a new LocaleString. Null or type-null input returns null rather than an
 * empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.common.LocaleString;

import java.util.Locale;

public class CastLocaleString extends Cast {
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    if (value == null || from.isNull(value)) {
      return null;
    }

    LocaleString localeString = null;
    if (value instanceof LocaleString) {
      localeString = (LocaleString) value;
    } else {
      localeString = new LocaleString(String.valueOf(value));
    }

    Locale locale = session.getLocale();
    // The lookup uses the locale returned by the localization validator, not the raw session
    // locale.
    locale = EvaluationEnvironment.getLocalization().validateLocale(locale);

    return (T) localeString.get(locale);
  }
}
