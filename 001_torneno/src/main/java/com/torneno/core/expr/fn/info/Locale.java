/*
 * Builds a locale-aware string for expressions. With no arguments it reports the session locale;
 * otherwise it encodes text keyed by locale into a single string through LocaleString.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.LocaleString;

public class Locale extends PublicFunction {

  public static final String FN_NAME = "locale";
    
  @Override
  public Value eval(EvalPath path, Value[] value, AppianScriptContext context) {
    if (value.length == 0) {
      // Return the current locale
      java.util.Locale locale = context.getSession().getLocale();
      // The session locale first goes through the environment's validateLocale, so the returned
      // name may differ from the raw session value.
      locale = context.getExpressionEnvironment().getLocalization().validateLocale(
        locale);
      return Type.STRING.valueOf(locale.toString());
    } 
    LocaleString localeString = null;
    if (value.length == 1) {
      // create from String
      String localeInsensitiveString = value[0].toString(context.getSession());
      localeString = new LocaleString(localeInsensitiveString);
    } else {
      // Create from pairs
      localeString = new LocaleString();
      // Two or more arguments must form locale/text pairs; three arguments, for example, throw
      // IllegalArgumentException.
      if (value.length % 2 != 0) {
        throw new IllegalArgumentException(
          FN_NAME + " requires locale and text arguments in pairs, but received " + value.length
            + " arguments");
      }
      // Each even index is a locale name and the following index is its text.
      for (int i = 0; i < value.length; i += 2) {
        String locale = value[i].toString(context.getSession());
        String text = value[i+1].toString(context.getSession());
        localeString.put(locale, text);
      }
    }
    return Type.STRING.valueOf(localeString.toEncodedString());
  }
}
