package com.torneno.core;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.expression.LocaleDisplayFormat;
import com.google.j2objc.annotations.ObjectiveCName;

import java.text.ParseException;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * An interface with localization methods.
 */
public interface Localization {
  public String ARABIC_LOCALE = "ar";
  /**
   * ¤ is the currency placeholder in number format patterns. A doubled ¤¤ stands for the ISO code,
   * and the alignment code below tells the two forms apart by how many ¤ it finds.
   */
  public String DEFAULT_CURRENCY_CODE = "¤";
  public char NBSP = (char) 160; // unicode value for Non-Breaking Space character
  public char RLM = (char) 8207; // unicode value for Right To Left Mark character
  public char TILDE_SYMBOL = (char) 126; // character for the tilde symbol
  public int TILDE_MAX_DIGITS = 16; // max number of precision digits allowed before a tilde is added by default

  /**
   * LOCALE keeps the indicator where the locale pattern puts it. START and END move it to that
   * side of the number.
   */
  enum IndicatorAlignmentParams {
    LOCALE,
    START,
    END
  }

  enum CurrencyFormatParams {
    LOCALE,
    CODE,
    SYMBOL
  }

  /**
   * If the provided Locale is supported, the Locale will be returned.
   * If not, the best matching Locale (or the default Locale) is returned.
   *
   * @param locale The Locale to check
   * @return Supported Locale
   */
  @ObjectiveCName("validateLocale:")
  Locale validateLocale(Locale locale);

  /**
   * Validate the locale that is associated with this session.
   *
   * @param session A session which can carry configuration parameters, dynamic bindings, and locale
   * @return Supported Locale
   */
  @ObjectiveCName("validateLocaleWithSession:")
  Locale validateLocale(Session session);

  /**
   * Returns a Locale that is as close as possible to the locale provided.
   *
   * @param locale The Locale to check
   * @return Best matching Locale
   */
  @ObjectiveCName("bestLocale:")
  Locale getBestLocale(Locale locale);

  /**
   * Return the date format pattern for a given locale.
   *
   * @param locale A valid locale.
   * @return The date format pattern.
   */
  @ObjectiveCName("dateFormatForLocale:")
  String getDate(Locale locale);

  /**
   * Return the time format pattern for a given locale.
   *
   * @param locale A valid locale.
   * @return The time format pattern.
   */
  @ObjectiveCName("timeFormatForLocale:")
  String getTime(Locale locale);

  /**
   * Return the decimal format pattern for a given locale.
   *
   * @param locale A valid locale.
   * @return The decimal format pattern.
   */
  @ObjectiveCName("decimalFormatForLocale:")
  String getDecimal(Locale locale);

  /**
   * Return the grouping format pattern for a given locale.
   *
   * @param locale A valid locale.
   * @return The grouping format pattern.
   */
  @ObjectiveCName("groupingFormatForLocale:")
  String getGrouping(Locale locale);

  /**
   * Return the integer grouping size for a given locale for
   * values to the left of the decimal point.  For example,
   * the US locale groups values in sets of three, so this returns 3.
   *
   * @param locale A valid locale.
   * @return The grouping size.
   */
  @ObjectiveCName("groupingSizeForLocale:")
  int getGroupingSize(Locale locale);

  /**
   * Return the list separator pattern for a number of objects in a list.
   *
   * @param locale A valid locale.
   * @return The list separator format pattern.
   */
  @ObjectiveCName("listFormatForLocale:")
  String getList(Locale locale);

  /**
   * Return the current time zone for a given locale.
   *
   * @param locale A valid locale.
   * @return The timezone.
   */
  @ObjectiveCName("timeZoneForLocale:")
  String getTimeZone(Locale locale);

  @ObjectiveCName("rawOffsetForTimeZone:")
  int getTimeZoneRawOffset(TimeZone timeZone);

  /**
   * Return the timestamp format pattern for a given locale.
   *
   * @param locale A valid locale.
   * @return The timestamp format pattern.
   */
  @ObjectiveCName("timestampFormatForLocale:")
  String getTimestamp(Locale locale);

  /**
   * Set display Format for Locales that require a more specific format, which
   * require more information than is in a Java locale.
   *
   * @param localeDisplayFormats LocaleDisplayFormats that specific the overrides for Locales.
   */
  @ObjectiveCName("setDisplayFormatsForLocales:")
  void setDisplayFormatsForLocales(LocaleDisplayFormat[] localeDisplayFormats);

  /**
   * Set the artificialAmPm flag.
   *
   * @param artificialAmPm Whether or not this request should use artificial AM PM.
   */
  @ObjectiveCName("setArtificialAmPm:")
  void setArtificialAmPm(boolean artificialAmPm);

  /**
   * Get the artificialAmPm flag
   * @return the artificialAmPm flag
   */
  @ObjectiveCName("isArtificialAmPm")
  boolean isArtificialAmPm();

  /**
   * Return the time zone name for the specified timezone in the requested locale.
   *
   * @param localTimeZone The timezone requested.
   * @param locale A valid locale.
   * @param shortFormat Whether or not the request is for short format.
   * @param daylightSavingTime Whether or not the request is for daylight saving time.
   * @param javaDateInMillis The date of the timestamp defined as the number of millis since Unix epoch in
   *                         the timezone for which the DTO is being generated.
   * @return The timezone display name.
   */
  @ObjectiveCName("formatTimeZone:locale:useLongDisplay:isDaylightSavings:javaMs:")
  String formatTimeZone(TimeZone localTimeZone, Locale locale, boolean shortFormat, boolean daylightSavingTime, long javaDateInMillis);

  /**
   * Return a double-precision float as a double-precision string in the desired format.
   *  i.e. use of scientific notation
   * @param value A valid double-precision float.
   * @param flavor The flavor of the conversion.
   * @return The double-precision string.
   */
  @ObjectiveCName("formatDecimal:decimalFlavor:")
  String formatDecimal(double value, DecimalFlavor flavor);

  /**
   * Casts a double to a String, according to our cast-to-String rules.
   */
  @ObjectiveCName("castDoubleToString:")
  String castDoubleToString(double value);

  /**
   * Casts a double to a String, according to our cast-to-String rules.
   */
  @ObjectiveCName("castDoubleToString:includePositiveExponent:")
  String castDoubleToString(double value, boolean includePositiveExponent);

  /**
   * Casts a double to a String, according to our cast-to-String rules.
   */
  @ObjectiveCName("castDoubleToString:includePositiveExponent:exponentDigits:")
  String castDoubleToString(double value, boolean includePositiveExponent, int exponentDigits);

  /**
   * Gets the number of exponent digits used for numeric to string conversions.
   */
  @ObjectiveCName("exponentDigits")
  int getExponentDigits();

  /**
   * Sets the number of exponent digits used for numeric to string conversions.
   */
  @ObjectiveCName("setExponentDigits:")
  void setExponentDigits(int exponentDigits);

  /**
   * Parses a localized numeric string into an double, given a locale.
   */
  @ObjectiveCName("parseLocalizedNumber:locale:")
  double parseLocalizedNumber(String value, Locale locale) throws ParseException;

  /**
   * Formats a given value into a currency format specified by the format parameters.
   */
  @ObjectiveCName("formatCurrency:isoCode:decimalPlaces:showSeparators:format:locale:indicatorAlignment:")
  String formatCurrency(Number value,
                        String isoCode,
                        Integer decimalPlaces,
                        boolean showSeparators,
                        CurrencyFormatParams format,
                        Locale locale,
                        IndicatorAlignmentParams indicatorAlignment);

  /**
   * Validate a currency code string that it's in the set of valid ISO codes
   */
  @ObjectiveCName("validateCurrencyCode:isoCode:")
  default void validateCurrencyCode(Set<String> currencyCodes, String isoCode) {
    // validate the isoCode is valid
    if (!currencyCodes.contains(isoCode)) {
      throw new AppianRuntimeException(ErrorCode.CURRENCY_INVALID_CODE_ERROR, new Object[]{isoCode});
    }
  }

  /**
   * Determines whether or not a tilde is required in the format pattern based on the given value and the minimum number of decimal places.
   */
  default boolean tildeRequired(Double value, Integer minimumDecimalPlaces) {
    // A null value never needs a tilde.
    if (value != null) {
      double numValue = Math.abs(value);
      // max counts digits: one for the units place, one per further integer digit, plus the
      // decimal places. Example: 12345.678 has log10 4.09, so max is 5; with 12 decimal places max
      // is 17, which is above 16, so a tilde is required.
      int max = 1;
      // math.log only for values greater than 1
      if (numValue > 1) {
        // log10 is number of digits left of the decimal point
        max += (int) Math.log10(numValue);
      }

      // add minimumDecimalPlaces if they're bigger than 0
      if (minimumDecimalPlaces != null && minimumDecimalPlaces > 0) {
        max += minimumDecimalPlaces;
      }

      // Exactly 16 digits still fits; only 17 or more gets a tilde.
      return max > TILDE_MAX_DIGITS;
    }

    return false;
  }

  /**
   * Insert a tilde symbol in the format pattern based on the current currency format pattern.
   */
  default String insertTilde(String currentSymbolPattern) {
    // Examples: "#,##0.00 ¤" becomes "~#,##0.00 ¤", "¤#,##0" becomes "¤~#,##0", and "¤¤ NBSP
    // #,##0" becomes "¤¤ NBSP ~#,##0", so the tilde stays on the number side of the space.
    StringBuilder formatString = new StringBuilder(currentSymbolPattern);

    // if the currency symbol is first, put the tilde after it; otherwise put it at the start
    if (!currentSymbolPattern.startsWith(DEFAULT_CURRENCY_CODE)) {
      formatString.insert(0, TILDE_SYMBOL);
    } else {
      int indexToInsertTilde = 0;

      // lastIndexOf steps past a doubled ¤¤ code. At least one character must follow the last ¤,
      // otherwise charAt below throws.
      indexToInsertTilde = currentSymbolPattern.lastIndexOf(DEFAULT_CURRENCY_CODE) + 1;
      // Check if there is already an NBSP character added after ¤
      if (NBSP == currentSymbolPattern.charAt(indexToInsertTilde)) {
        indexToInsertTilde++;
      }

      formatString.insert(indexToInsertTilde, TILDE_SYMBOL);
    }

    return formatString.toString();
  }

  /**
   * From an original ICU based currency pattern, adjust the indicator alignment so
   *  that it matches what was requested by the indicatorAlignment parameter
   * In the case there is a parenthesis in the negative portion, align the indicator inside the parentheses
   * Ex: (US$123) vs. ($123)
   * If the pattern was not altered, the same value as the original pattern is returned
   */
  @ObjectiveCName("currencyIcuPattern:indicatorAlignment:patternSeparator:value:decimalPlaces:")
  default String currencyIcuPattern(
      String originalPattern, IndicatorAlignmentParams indicatorAlignment,
      char patternSeparator, Number value, Integer decimalPlaces) {

    // Query the original tilde pattern to see if a tilde has been added to the pattern
    boolean tildeRequired = (value instanceof Double) ? tildeRequired((Double)value, decimalPlaces) : false;

    // If locale is requested and Tilde has not been added, return the input as is
    if (IndicatorAlignmentParams.LOCALE == indicatorAlignment) {
      // With LOCALE and a tilde needed, processing continues. The tilde is inserted, and
      // currencyAdjustIndicatorAlignment leaves the indicator where it is.
      if (!tildeRequired) {
        return originalPattern;
      }
    }

    StringBuilder modifiedPattern = new StringBuilder();

    // split reads the separator as a regex and drops trailing empty sections. Only the positive
    // (first) and negative (second) sections are used; any further sections are dropped.
    String[] splitPattern = originalPattern.split(String.valueOf(patternSeparator)); // The original pattern may contain a negative sign pattern
    if (null != splitPattern && 0 != splitPattern.length) {
      String positiveValue = (tildeRequired) ? insertTilde(splitPattern[0]) : splitPattern[0];
      modifiedPattern.append(currencyAdjustIndicatorAlignment(positiveValue, indicatorAlignment));

      // If there is a negative sign pattern, then process it
      if (splitPattern.length > 1) {

        // Example: "(¤#,##0.00)" is unwrapped to "¤#,##0.00", gets its tilde and alignment, then
        // is rewrapped so the indicator stays inside, giving "(#,##0.00 NBSP ¤)" for END.
        String negativeValue = splitPattern[1];
        // Check if the negative sign pattern contains parenthesis
        if (negativeValue.startsWith("(") && negativeValue.endsWith(")")) {

          // Remove the parenthesis to align the indicator inside the parentheses
          negativeValue = negativeValue.substring(1, negativeValue.length() - 1);
          negativeValue = (tildeRequired) ? insertTilde(negativeValue) : negativeValue;
          modifiedPattern.append(patternSeparator).append("(").append(currencyAdjustIndicatorAlignment(negativeValue, indicatorAlignment))
                         .append(")");
        } else {
          negativeValue = (tildeRequired) ? insertTilde(negativeValue) : negativeValue;
          modifiedPattern.append(patternSeparator).append(currencyAdjustIndicatorAlignment(negativeValue, indicatorAlignment));
        }
      }
    }

    return modifiedPattern.toString();
  }

  /**
   * Reposition the currency symbol/code from a pattern (that contains only the indicator as a symbol or as a code)
   * Ex:1. Start $1234
   * Ex:2. End   1234$
   * Ex:3. Start + end: Any other patterns are not supported, to make things simple
   */
  @ObjectiveCName("currencyAdjustIndicatorAlignment:indicatorAlignment:")
  default String currencyAdjustIndicatorAlignment(String originalPattern, IndicatorAlignmentParams indicatorAlignment) {

    // The ¤ indicator must sit at the very start or the very end. Anything else, including a
    // pattern with no ¤, throws IllegalArgumentException.
    int patternLength = originalPattern.length();

    // Detect if it is a symbol based pattern or a code based pattern
    // Ensure to accommodate the Right to Left marker character
    // If there only one DEFAULT_CURRENCY_CODE in the pattern, its a symbol based pattern
    boolean isSymbol = originalPattern.indexOf(DEFAULT_CURRENCY_CODE) == originalPattern.lastIndexOf(DEFAULT_CURRENCY_CODE);
    // isSymbol is also true when no ¤ is present, because -1 equals -1.
    int codeOrSymbolLength = (isSymbol) ? 1 : 2; // Ignore the right to left marker char if not present

    // RLM or Right-To-Left indicator is only used when a code + value + symbol is the desired pattern.
    int beforeSymbolCharPosition = originalPattern.indexOf(DEFAULT_CURRENCY_CODE) - 1;
    // If an RLM character is present, adjust the length while processing the pattern
    boolean hasRLM = (beforeSymbolCharPosition >= 0) && (RLM == originalPattern.charAt(beforeSymbolCharPosition));
    // Example: an RLM followed by "¤¤" at the end gives length 3, so the RLM moves together with
    // the code.
    if (hasRLM) {
      codeOrSymbolLength++;
    }

    boolean isCodeOrSymbolAtEnd = originalPattern.endsWith(DEFAULT_CURRENCY_CODE);
    boolean isCodeOrSymbolAtStart = originalPattern.startsWith(DEFAULT_CURRENCY_CODE);

    StringBuilder modifiedPattern = new StringBuilder();

    // To make things simple, assume patterns that have the indicator symbol/code
    // at the start or the end of the pattern.
    if (isCodeOrSymbolAtEnd &&
       ((IndicatorAlignmentParams.START == indicatorAlignment && !hasRLM) ||
        (IndicatorAlignmentParams.END == indicatorAlignment && hasRLM))) {
      // The indicator moves from the end to the front when START is requested, or when END is
      // requested but an RLM precedes it. Example: "#,##0.00 NBSP ¤" (length 10) becomes "¤ NBSP
      // #,##0.00".
      modifiedPattern.append(originalPattern.substring(patternLength - codeOrSymbolLength));

      // The modifier skips the RLM to reach the character before the whole indicator. At least one
      // character must precede it, otherwise charAt throws.
      int modifier = (hasRLM) ? 2 : 1;
      boolean hasNBSPBeforeSymbol = (NBSP == originalPattern.charAt(originalPattern.indexOf(DEFAULT_CURRENCY_CODE) - modifier));
      // NBSP would need to be between the value and the indicator, hence we trim -1 if there is NBSP
      int stringEnd = patternLength - codeOrSymbolLength;
      if (hasNBSPBeforeSymbol) {
        modifiedPattern.append(NBSP);
        stringEnd--;
      }

      modifiedPattern.append(originalPattern.substring(0, stringEnd));

      return modifiedPattern.toString();
    } else if (isCodeOrSymbolAtStart && IndicatorAlignmentParams.END == indicatorAlignment) {
      // Example: "¤#,##0.00" becomes "#,##0.00 NBSP ¤". Codes get no NBSP, so "¤¤ NBSP #,##0"
      // becomes "#,##0¤¤".
      boolean hasNBSPAfterSymbol = (NBSP == originalPattern.charAt(codeOrSymbolLength));
      // NBSP would need to be between the value and the indicator, hence we trim +1 if there is NBSP
      modifiedPattern.append(originalPattern.substring((hasNBSPAfterSymbol) ? codeOrSymbolLength + 1 : codeOrSymbolLength));
      if (isSymbol) {
        modifiedPattern.append(NBSP);
      }

      modifiedPattern.append(originalPattern.substring(0, codeOrSymbolLength));

      return modifiedPattern.toString();
    } else if (isCodeOrSymbolAtEnd || isCodeOrSymbolAtStart) {
      // If the indicator is at the start or end in a "matching" alignment, return the input pattern as is
      return originalPattern;
    }

    // Reached when ¤ is neither first nor last, including when the pattern has none.
    throw new IllegalArgumentException("Currency symbol or code not detected at the start and the end");
  }

  /**
   * Returns the locale for the given script context.
   */
  Locale getLocale(AppianScriptContext context);
}
