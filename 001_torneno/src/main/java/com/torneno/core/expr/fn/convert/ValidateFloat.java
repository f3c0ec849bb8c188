/*
 * Checks whether a user-entered string is a valid floating-point number for the user's locale, and
 * returns a dictionary with a "value" and a "message". eval casts its argument to a string and
 * hands it, with the locale and bundle control, to validateFloatingPoint. That method trims the
 * input and turns a minus sign or surrounding parentheses into a negative flag. It then rejects
 * illegal characters or more than one decimal separator, and finally parses. Every outcome is a
 * FloatingPointParsingResult holding either a number or the localized invalid-input message.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.util.BundleUtils;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

public class ValidateFloat extends PublicFunction {

  public static final String FN_NAME = "validate_float_appian_internal";

  public static final String BUNDLE_NAME = "appian.system.scripting-functions." + FN_NAME;

  /**
   * Both patterns are anchored with \A and \Z, so the whole remaining input must consist of
   * digits, period, comma or the Arabic decimal separator; the second pattern also admits
   * whitespace.
   */
  private static final Pattern LEGAL_CHARS;
  private static final Pattern LEGAL_CHARS_WITH_SPACE;
  static final String INVALID_KEY = "error.float.invalid";

  /**
   * A successful parse sets only number, a failure sets only message, and empty or null input
   * leaves both null.
   */
  public static class FloatingPointParsingResult {

    private Double number;
    private String message;

    FloatingPointParsingResult(Double number, String message) {
      this.number = number;
      this.message = message;
    }

    public Double getNumber() {
      return number;
    }

    public String getMessage() {
      return message;
    }
  }

  static {
    // Arabic decimal separator (U+066B)
    String firchCode = "\u066B";
    LEGAL_CHARS = Pattern.compile("\\A[0-9\\.\\," + firchCode + "]*\\Z");
    LEGAL_CHARS_WITH_SPACE = Pattern.compile("\\A[0-9\\.\\,\\s" + firchCode + "]*\\Z");
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);

    String input = Type.STRING.castStorage(value[0], context);
    ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
    FloatingPointParsingResult result = validateFloatingPoint(input, context.getLocale(), control);

    return createReturnValue(result.getNumber(), result.getMessage(), context);
  }

  private Value createReturnValue(Double number, String message, Session session) {

    // LinkedHashMap keeps insertion order, so the returned dictionary lists "value" before
    // "message".
    Map<String, Value> result = new LinkedHashMap<String, Value>();
    result.put("value", Type.DOUBLE.valueOf(number));
    result.put("message", Type.STRING.valueOf(message));
    return Type.DICTIONARY.valueOf(Dictionary.of(result, session));
  }

  public static FloatingPointParsingResult validateFloatingPoint(String input, Locale userLocale, ResourceBundle.Control control) {
    input = input == null ? null : input.trim();

    if (Strings.isNullOrEmpty(input)) {
      return new FloatingPointParsingResult(null, null);
    }

    final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, userLocale, control);

    // Arabic locales are parsed with the English locale
    Locale parseLocale = "ar".equals(userLocale.getLanguage()) ? Locale.ENGLISH : userLocale;

    boolean forceNegative = false;
    // The leading minus is stripped first, then one trailing minus or a pair of parentheses; for
    // example "-(5)" becomes "(5)" and then "5", with the flag set.
    if (input.startsWith("-")) {
      input = input.substring(1);
      forceNegative = true;
    }

    if (input.endsWith("-")) {
      input = input.substring(0, input.length() - 1);
      forceNegative = true;
    } else if (input.startsWith("(") && input.endsWith(")")) {
      input = input.substring(1, input.length() - 1);
      forceNegative = true;
    }

    if (inputContainsIllegalCharacters(input, parseLocale)) {
      return new FloatingPointParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
    }

    // The separator is quoted because "." is a regex metacharacter; "1.2.3" in an English locale
    // splits into three parts, giving a count of 2, which is rejected.
    int decimalCount = input.split(Pattern.quote(EvaluationEnvironment.getLocalization().getDecimal(parseLocale))).length - 1;
    if (decimalCount > 1) {
      return new FloatingPointParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
    }

    return parseNumber(input, bundle, parseLocale, forceNegative);
  }

  private static boolean inputContainsIllegalCharacters(String input, Locale parseLocale) {
    Pattern pattern = LEGAL_CHARS;
    // Only the first character of the grouping separator is examined to decide whether spaces are
    // legal.
    if (Character.isSpaceChar(EvaluationEnvironment.getLocalization().getGrouping(parseLocale).charAt(0))) {
      pattern = LEGAL_CHARS_WITH_SPACE;
    }

    return !pattern.matcher(input).matches();
  }

  private static FloatingPointParsingResult parseNumber(String input, ResourceBundle bundle, Locale parseLocale, boolean forceNegative) {
    try {

      double parsedDouble = EvaluationEnvironment.getLocalization().parseLocalizedNumber(input, parseLocale);

      // The sign is applied after parsing because the sign characters were already removed from
      // the input.
      if (forceNegative && parsedDouble > 0) {
        parsedDouble = -parsedDouble;
      }

      // A negative zero such as "-0" or "(0)" is reported as invalid instead of returning 0.
      if (parsedDouble == 0 && (forceNegative || input.contains("-"))) {
        return new FloatingPointParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
      }

      return new FloatingPointParsingResult(parsedDouble, null);
    } catch (ParseException pe) {
      // A parse failure becomes the localized invalid message rather than an exception.
      return new FloatingPointParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
    }
  }
}
