/*
 * Checks whether one text argument is a locale-formatted integer and returns a dictionary with
 * "value" and "message" entries, at most one of them non-null. eval casts the argument to text and
 * passes it to validateInteger. validateInteger trims the text and strips a minus or parenthesis
 * sign. It then rejects any character other than digits and separators, and rejects any decimal
 * separator. parseNumber then parses and range-checks what remains. Messages come from a bundle
 * resolved for the user's locale, which can differ from the locale used for parsing.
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

public class ValidateInteger extends PublicFunction {

  public static final String FN_NAME = "validate_integer_appian_internal";
  public static final String BUNDLE_NAME = "appian.system.scripting-functions." + FN_NAME;
  private static final Pattern LEGAL_CHARS = Pattern.compile("\\A[0-9\\.\\,]*\\Z");
  private static final Pattern LEGAL_CHARS_WITH_SPACE = Pattern.compile("\\A[0-9\\.\\,\\s]*\\Z");
  static final String INVALID_KEY = "error.integer.invalid";
  static final String TOO_SMALL_KEY = "error.integer.toosmall";
  static final String TOO_LARGE_KEY = "error.integer.toolarge";

  public ValidateInteger() {
    super();
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly one argument is accepted.
    check(value, 1, 1);
    String input = Type.STRING.castStorage(value[0], context);

    ResourceBundle.Control control = context.getExpressionEnvironment().getResourceBundleControl();
    IntegerParsingResult result = validateInteger(input, context.getLocale(), control);
    return createReturnValue(result.getInteger(), result.getMessage(), context);
  }

  /**
   * Both keys are always present. Blank input gives null for both, a failure gives a null value
   * with a message, and a success gives an integer with a null message.
   */
  private Value createReturnValue(Integer integer, String message, Session session) {
    Map<String, Value> result = new LinkedHashMap<>();
    result.put("value", Type.INTEGER.valueOf(integer));
    result.put("message", Type.STRING.valueOf(message));
    return Type.DICTIONARY.valueOf(Dictionary.of(result, session));
  }

  public static IntegerParsingResult validateInteger(String input, Locale userLocale, ResourceBundle.Control control) {
    // Trim the input to eliminate any white spaces.
    if (input != null) {
      input = input.trim();
    }
    // Null or blank input is not an error: it returns no integer and no message.
    if (Strings.isNullOrEmpty(input)) {
      return new IntegerParsingResult(null, null);
    }

    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, userLocale, control);
    // Arabic user locales are parsed with the English locale.
    Locale parseLocale;
    if ("ar".equals(userLocale.getLanguage())) {
      parseLocale = Locale.ENGLISH;
    } else {
      parseLocale = userLocale;
    }

    // Sign markers are removed before the character check, because '-', '(' and ')' are not legal
    // characters there. A leading and a trailing '-' can both be stripped. Parentheses are tried
    // only when there is no trailing '-', so "(1,234)" becomes "1,234" with forceNegative set.
    boolean forceNegative = false;
    if (input.startsWith("-")) {
      forceNegative = true;
      input = input.substring(1);
    }
    if (input.endsWith("-")) {
      forceNegative = true;
      input = input.substring(0, input.length() - 1);
    } else if (input.startsWith("(") && input.endsWith(")")) {
      forceNegative = true;
      input = input.substring(1, input.length() - 1);
    }


    if (inputContainsIllegalCharacters(input, parseLocale)) {
      return new IntegerParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
    }

    // Any decimal separator of the parse locale makes the input invalid even when the fraction is
    // zero, e.g. "12.0" where '.' is the decimal separator.
    if (input.contains(EvaluationEnvironment.getLocalization().getDecimal(parseLocale))) {
      return new IntegerParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
    }

    return parseNumber(input, bundle, parseLocale, forceNegative);
  }

  private static boolean inputContainsIllegalCharacters(String input, Locale parseLocale) {
    Pattern pattern = LEGAL_CHARS;
    // The whitespace-tolerant pattern is used only when the locale's grouping separator starts
    // with a space character, so grouping spaces pass only for such locales.
    if (Character.isSpaceChar(EvaluationEnvironment.getLocalization().getGrouping(parseLocale).charAt(0))) {
      pattern = LEGAL_CHARS_WITH_SPACE;
    }
    return !pattern.matcher(input).matches();
  }

  private static IntegerParsingResult parseNumber(String input, ResourceBundle bundle, Locale parseLocale, boolean forceNegative) {
    try {
      Double parsedDouble = EvaluationEnvironment.getLocalization().parseLocalizedNumber(input, parseLocale);
      // Since we are casting, need to look for too large/small of a number.
      if (forceNegative && parsedDouble > 0) {
        parsedDouble = parsedDouble * (-1);
      }

      // Both bounds are Integer.MAX_VALUE in magnitude, so the accepted range is -2147483647 to
      // 2147483647.
      if (parsedDouble > Integer.MAX_VALUE) {
        return new IntegerParsingResult(null, BundleUtils.getText(bundle, TOO_LARGE_KEY));
      }

      // Example: "(2,147,483,648)" in an English locale parses to 2147483648 and is negated to
      // -2147483648. It then fails this bound and is reported as too small.
      if (parsedDouble < -Integer.MAX_VALUE) {
        return new IntegerParsingResult(null, BundleUtils.getText(bundle, TOO_SMALL_KEY));
      }
      // Zero written with a negative sign, such as "-0" or "(0)", is reported as invalid rather
      // than returning 0.
      if (parsedDouble == 0d && (forceNegative || input.contains("-"))) {
        return new IntegerParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
      }
      return new IntegerParsingResult(parsedDouble.intValue(), null);
    } catch (ParseException pe) {
      return new IntegerParsingResult(null, BundleUtils.getText(bundle, INVALID_KEY));
    }
  }

  /**
   * Pairs the parsed integer with a localized message and has no setters; the validator never sets
   * both fields.
   */
  public static class IntegerParsingResult {

    private Integer integer;
    private String message;

    IntegerParsingResult(Integer integer, String message) {
      this.integer = integer;
      this.message = message;
    }

    public Integer getInteger() {
      return integer;
    }

    public String getMessage() {
      return message;
    }
  }
}
