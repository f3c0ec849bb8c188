/*
 * Returns TRUE when a locale is in I18nConstants' right-to-left set. The locale comes from an
 * optional language-tag argument, or otherwise from the top parent context's locale.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.i18n.I18nConstants;

import java.util.Locale;

/**
 * Internal function used for determining whether Appian should be using an RTL script
 */
public class IsRtl extends PublicFunction {
  public static final String FN_NAME = "isRtl_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 0, 1);
    if (value.length > 0) {
      // The argument's string form is parsed as a language tag. Lookup in the set then compares
      // whole Locale objects, so "ar" and "ar-EG" are different entries.
      Locale locale = Locale.forLanguageTag(String.valueOf(value[0]));
      return I18nConstants.getRtlLocales().contains(locale) ? Value.TRUE : Value.FALSE;
    } else {
      return I18nConstants.getRtlLocales().contains(context.getAppianTopParent().getLocale()) ? Value.TRUE : Value.FALSE;
    }
  }
}
