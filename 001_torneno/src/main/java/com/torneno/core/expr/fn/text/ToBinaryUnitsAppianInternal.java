/*
 * Turns a byte count into a short localized size such as "1.5 KB". eval requires exactly one
 * argument and maps a null value to a null string. toBinaryUnits scales the value by 1024 to pick
 * a unit, translates the unit through the prepared bundle and arranges the parts for the locale's
 * text direction.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.PreparedBundle;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.i18n.I18nConstants;

import java.util.Locale;

public class ToBinaryUnitsAppianInternal extends PublicFunction {

  public static final String FN_NAME = "tobinaryunits_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  private static final String[] BINARY_SUFFIXES = new String[] { "Bytes", "KB", "MB", "GB", "TB" };

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);

    if (value[0] == null || value[0].isNull()) {
      return Type.STRING.getNull();
    }
    return Type.STRING.valueOf(toBinaryUnits(value[0].doubleValue(), context.getLocale(), context.getExpressionEnvironment().getPreparedBundle()));
  }

  public static String toBinaryUnits(double val, Locale locale, PreparedBundle preparedBundle) {
    String prefix = "";
    String suffix = "";
    String value;
    boolean neg = (val < 0);
    if (neg) {
      val = -val;
    }

    int index = 0;

    // Each division by 1024 moves up one unit. For example 1536 gives index 1 and a value of 1.5.
    while (val >= 1024) {
      ++index;
      val = val / 1024;
    }

    // Values of 1024^5 bytes or more would index past "TB" and are rejected.
    if (index >= BINARY_SUFFIXES.length) {
      throw new IllegalArgumentException(".toBinaryUnits max size of 1023 TB exceeded; you sent: " + val);
    }

    boolean isRTL = I18nConstants.getRtlLocales().contains(locale);

    // A value below 1024 is shown as 1 with a prefix. For example 500 gives "< 1" followed by the
    // translated "KB".
    if (index == 0) {
      prefix = (isRTL) ? " >" : "< ";
      index = 1;
      val = 1.0;
    }

    suffix = BINARY_SUFFIXES[index];
    // The English suffix is used as the key for the localized system text.
    suffix = preparedBundle.getSystemDefinedText(locale, suffix);

    //correct for precision and remove trailing zero
    value = (neg ? "-" : "") + Math.round(100 * val) / 100.0;
    if (value.endsWith(".0")) {
      value = value.substring(0, value.length() - 2);
    }

    // For right-to-left locales the suffix comes first and the prefix comes last.
    return (isRTL) ? suffix + " " + value + prefix : prefix + value + " " + suffix;
  }

}
