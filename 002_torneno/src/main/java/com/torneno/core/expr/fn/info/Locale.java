/*
 * Builds locale text for expressions. With no arguments it returns the session's validated locale
 * as a string. With one argument it re-encodes an already encoded locale string. With an even
 * number of arguments it builds a locale string from locale/text pairs and returns its encoded
 * form.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.Localization;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.LocaleString;

public class Locale extends Function implements Constants {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    if (value.length == 0) {
      // The session locale passes through Localization.validateLocale before it is turned into a
      // string.
      java.util.Locale locale = context.getSession().getLocale();
      locale = Localization.validateLocale(locale);

      return Type.STRING.valueOf(locale.toString());
    }
    LocaleString localeString = null;
    // if LocaleString was passed in, just cast
    if (value.length == 1) {
      // A single argument is taken as an encoded LocaleString and parsed, so the result is that
      // value re-encoded.
      String localeInsensitiveString = value[0].toString(context.getSession());
      localeString = new LocaleString(localeInsensitiveString);
    } else {
      localeString = new LocaleString();
      // Arguments alternate locale, text. An unpaired last locale is rejected as an argument error.
      if (value.length % 2 != 0) {
        throw new IllegalArgumentException("Expected locale/text pairs but got " + value.length + " arguments");
      }
      // For four arguments, the pairs are (0,1) and (2,3), giving two locale→text entries.
      for (int i=0; i<value.length; i=i+2) {
        String locale = value[i].toString(context.getSession());
        String text = value[i+1].toString(context.getSession());
        localeString.put(locale, text);
      }
    }
    return Type.STRING.valueOf(localeString.toEncodedString());
  }
}
