package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.PortableStrings;

import java.util.Locale;

/*
 * Strips tildes, commas (thousands separators) and trailing zeros after the decimal point,
 * such that the appropriate decimal separator for the current locale is used.
 */
public class CleanFixed extends UniformStringNoNullCheck {

  public static final String FN_NAME = "clean_fixed_appian_internal";

  /**
   * For example, "1,234.500" gives "1234.5" and "~12.00" gives "12", with '.' then swapped for the
   * locale's decimal separator. Null or empty input gives "".
   */
  public static String clean_fixed(Locale userLocale, String input) {
    if (PortableStrings.isNullOrEmpty(input)) {
      return "";
    }
    // The Arabic locale is treated the same as English here.
    Locale parseLocale = "ar".equals(userLocale.getLanguage()) ? Locale.ENGLISH : userLocale;

    // Commas are removed before the dot is searched for, so '.' is always taken as the input's
    // decimal point.
    input = input.replace("~", "").replace(",", ""); // remove commas and tilde formatting from input
    
    int dotIndex = input.indexOf('.');
    if (dotIndex == -1) {
      return input;
    }

    char[] inputCharacters = input.toCharArray();
    int i = input.length() - 1;
    // Walk back over trailing zeros and the decimal point itself
    while (i >= dotIndex && (inputCharacters[i] == '0' || inputCharacters[i] == '.')) {
      i--;
    }
    String delimiter = EvaluationEnvironment.getLocalization().getDecimal(parseLocale);
    return input.substring(0, i + 1).replace(".", delimiter);
  }

  @Override
  public String op(String value, AppianScriptContext context) throws ScriptException {
    return clean_fixed(context.getLocale(), value);
  }
}
