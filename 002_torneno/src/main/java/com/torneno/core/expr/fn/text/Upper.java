/*
 * Upper-cases text with the session locale after it is checked by Localization.validateLocale, for
 * a single value or a list. Null strings stay null in both cases.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Localization;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.UniformFunctionParameters;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Locale;

public class Upper extends UniformStringNoNullCheck {
  @Override
  public Value evalScalar(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    String item = (String) value.getValue();
    Locale locale = context.getSession().getLocale();
    if (item != null) {
      // The locale is validated only when there is text to convert; case mapping depends on it,
      // since String.toUpperCase is locale-sensitive.
      locale = Localization.validateLocale(locale);
      item = item.toUpperCase(locale);
    }
    return Type.STRING.valueOf(item);
  }

  @Override
  public Value evalList(Value value, AppianScriptContext context, UniformFunctionParameters args) {
    String[] array = (String[]) value.getValue();
    int length = array.length;
    String[] result = new String[length];
    Locale locale = context.getSession().getLocale();
    // The locale is validated once before the loop rather than for each element.
    locale = Localization.validateLocale(locale);
    for (int i = 0; i < length; ++i) {
      String item = array[i];
      // Null elements are skipped, so their slots in the result stay null.
      if (item != null) {
        result[i] = item.toUpperCase(locale);
      }
    }
    return Type.LIST_OF_STRING.valueOf(result);
  }
}
