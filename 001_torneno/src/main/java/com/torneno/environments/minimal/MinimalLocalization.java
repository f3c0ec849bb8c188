/*
 * Formats and parses numbers, currencies, dates and time zones for minimal evaluation with fixed
 * US settings. The separator and pattern getters ignore the locale and return the US decimal,
 * grouping and list separators and the M/d/yyyy and h:mm a patterns. formatCurrency builds a
 * DecimalFlavor and passes it to formatDecimal, which turns the flavor into a java.text
 * DecimalFormat pattern. castDoubleToString picks ICU scientific notation or BigDecimal rounding
 * by magnitude. The only mutable state, per instance, is the exponent digit count and the
 * artificial AM/PM flag.
 */
package com.torneno.environments.minimal;

import com.torneno.core.DecimalFlavor;
import com.torneno.core.Localization;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.util.ExcelDateFormatConverter;
import com.torneno.suiteapi.expression.LocaleDisplayFormat;
import com.ibm.icu.util.TimeZone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

//The minimal context has no default time zone; only given ones are formatted.

public class MinimalLocalization implements Localization {

  private static final String DEFAULT_DECIMAL = ".";
  private static final String DEFAULT_GROUPING = ",";
  private static final String DEFAULT_LIST = ",";
  private static final String DEFAULT_DATE_FORMAT = "M/d/yyyy";
  private static final String DEFAULT_TIME_FORMAT = "h:mm a";

  private static final Locale DEFAULT_LOCALE = Locale.US;

  /**
   * Only stored and returned through setArtificialAmPm and isArtificialAmPm. Nothing else in this
   * class reads it.
   */
  private boolean artificialAmPm;

  /**
   * Settings of castDoubleToString: exponents carry a "+" sign and at least two digits.
   */
  private boolean includePositiveExponent = true;
  /**
   * Read by the one- and two-argument castDoubleToString overloads and changed by
   * setExponentDigits. includePositiveExponent has no setter here, so only the two- and
   * three-argument overloads can drop the plus sign.
   */
  private int exponentDigits = 2;

  /**
   * An ICU significant-digit pattern. '@' requires one digit and each '#' allows one more, for 1
   * to 7 significant digits.
   */
  private static final String SIGNIFICANT_DIGITS = "@######";

  @Override
  public Locale validateLocale(Locale locale) {
    // Null falls back to US. Any other locale passes through unchanged, though the getters below
    // ignore it.
    return (locale == null) ? DEFAULT_LOCALE : locale;
  }

  @Override
  public Locale validateLocale(Session session) {
    return DEFAULT_LOCALE;
  }

  @Override
  public Locale getBestLocale(Locale locale) {
    return DEFAULT_LOCALE;
  }

  @Override
  public String getDate(Locale locale) {
    return DEFAULT_DATE_FORMAT;
  }

  @Override
  public String getTime(Locale locale) {
    return DEFAULT_TIME_FORMAT;
  }

  @Override
  public String getDecimal(Locale locale) {
    return DEFAULT_DECIMAL;
  }

  @Override
  public String getGrouping(Locale locale) {
    return DEFAULT_GROUPING;
  }

  @Override
  public int getGroupingSize(Locale locale) {
    // Grouping size, time zone and display-format setting all throw UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public String getList(Locale locale) {
    return DEFAULT_LIST;
  }

  @Override
  public String getTimeZone(Locale locale) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getTimeZoneRawOffset(java.util.TimeZone timeZone) {
    // The standard offset in milliseconds, without daylight saving. For example, a zone five hours
    // behind UTC gives -18000000.
    return timeZone.getRawOffset();
  }

  /**
   * The zone's display name in the locale. Callers pass true for the long form ("zzzz") and false
   * for the short one ("z").
   */
  @Override
  public String formatTimeZone(java.util.TimeZone localTimeZone, Locale locale, boolean shortFormat,
      boolean daylightSavingTime, long javaDateInMillis) {
    return localTimeZone.getDisplayName(daylightSavingTime,
        shortFormat ? java.util.TimeZone.LONG : java.util.TimeZone.SHORT, validateLocale(locale));
  }

  /**
   * The number with the flavor's decimal places, grouped by thousands unless commas are skipped,
   * between the flavor's prefix and postfix, laid into its template (for example negative numbers
   * in parentheses). Swiss francs are grouped with apostrophes.
   */
  @Override
  public String formatDecimal(double value, DecimalFlavor flavor) {
    // Example: place 2, commas kept, prefix "$" and template "${format};-${format}" build
    // "$###,##0.00;-$###,##0.00". With that pattern, -1234.5 formats as "-$1,234.50".
    StringBuilder pattern = new StringBuilder();
    if (flavor.withTilde) {
      pattern.append('~');
    }
    pattern.append(flavor.skipCommas ? "##0" : "###,##0");
    if (flavor.place > 0) {
      pattern.append('.');
      for (int i = 0; i < flavor.place; i++) {
        pattern.append('0');
      }
    }
    String prefix = flavor.showPrefixSymbol && flavor.prefix != null ? flavor.prefix : "";
    String postfix = flavor.postfix != null ? flavor.postfix : "";
    String format = prefix + pattern + postfix;
    String template = flavor.formatTemplate != null ? flavor.formatTemplate : "${format}";
    // Symbols come from the US locale, so the decimal point is '.' and grouping is ',' unless the
    // Swiss franc override swaps in an apostrophe, as in "1'234.50".
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(DEFAULT_LOCALE);
    if (flavor.isSwissFranc) {
      symbols.setGroupingSeparator('\'');
    }
    DecimalFormat decimalFormat = new DecimalFormat(template.replace("${format}", format), symbols);
    return decimalFormat.format(value);
  }

  @Override
  public String castDoubleToString(double value) {
    return castDoubleToString(value, includePositiveExponent, exponentDigits);
  }

  @Override
  public String castDoubleToString(double value, boolean includePositiveExponent) {
    return castDoubleToString(value, includePositiveExponent, exponentDigits);
  }

  /**
   * At most seven significant digits, rounded half up; magnitudes from 10,000,000 up or below
   * 0.0001 are written with an exponent ("1.234568e+07"). Zero keeps its sign ("-0"), NaN gives
   * "0n" and the infinities "0i" and "-0i".
   */
  @Override
  public String castDoubleToString(double value, boolean includePositiveExponent, int exponentDigits) {
    // Matches both 0.0 and -0.0. Double.toString gives "0.0" or "-0.0", and cutting at the point
    // leaves "0" or "-0".
    if (value == 0.0) {
      String string = Double.toString(value);
      int index = string.indexOf('.');
      return index >= 0 ? string.substring(0, index) : string;
    }
    if (Double.isNaN(value)) {
      return "0n";
    }
    if (value == Double.POSITIVE_INFINITY) {
      return "0i";
    }
    if (value == Double.NEGATIVE_INFINITY) {
      return "-0i";
    }
    double absoluteValue = Math.abs(value);
    // Values that would round up to eight digits at seven significant digits, such as 9999999.5,
    // also take the exponent path.
    if (absoluteValue > 9999999.499999998 || absoluteValue < .0001) {
      // The substring caps exponent digits at 3. An exponentDigits of zero or less gives a pattern
      // with no exponent part. With the defaults the pattern is "@######E+00".
      String exponentPattern = SIGNIFICANT_DIGITS + (exponentDigits > 0 ? (includePositiveExponent ? "E+" : "E")
          + "0000".substring(0, Math.min(exponentDigits, 3)) : "");
      com.ibm.icu.text.DecimalFormat exponentFormat = new com.ibm.icu.text.DecimalFormat(exponentPattern,
          new com.ibm.icu.text.DecimalFormatSymbols(DEFAULT_LOCALE));
      exponentFormat.setRoundingMode(BigDecimal.ROUND_HALF_UP);
      // ICU writes an upper-case 'E'. Replacing it gives the "e+07" form.
      return exponentFormat.format(value).replace('E', 'e');
    }
    // Keeps seven significant digits. For 123.456789, floor(log10) is 2, so 4 fraction digits give
    // 123.4568. For 0.00123456789, floor(log10) is -3, so 9 digits give 0.001234568.
    int fractionDigits = 6 - (int) Math.floor(Math.log10(absoluteValue));
    // new BigDecimal(value) takes the exact binary value, so half-up rounding acts on that
    // expansion, not on a decimal literal. stripTrailingZeros followed by toPlainString turns
    // 100.0000 into "100" rather than "1E+2".
    BigDecimal rounded = new BigDecimal(value).setScale(Math.max(fractionDigits, 0), RoundingMode.HALF_UP);
    return rounded.stripTrailingZeros().toPlainString();
  }

  @Override
  public int getExponentDigits() {
    return exponentDigits;
  }

  @Override
  public void setExponentDigits(int exponentDigits) {
    this.exponentDigits = exponentDigits;
  }

  /**
   * NumberFormat.parse reads from the start and stops at the first character it can't use, so
   * "1,234.5x" gives 1234.5. ParseException comes only when no number begins the string.
   */
  @Override
  public double parseLocalizedNumber(String value, Locale locale) throws ParseException {
    // Numbers are read in the default locale whatever the locale asked for.
    return NumberFormat.getInstance(DEFAULT_LOCALE).parse(value).doubleValue();
  }

  @Override
  public String formatCurrency(Number value, String isoCode, Integer decimalPlaces, boolean showSeparators,
      CurrencyFormatParams format, Locale locale, IndicatorAlignmentParams indicatorAlignment) {
    // Currency.getInstance throws IllegalArgumentException for an unknown ISO code. CODE shows the
    // code, such as "USD"; other formats show the symbol in the US locale.
    Currency currency = Currency.getInstance(isoCode);
    String indicator = format == CurrencyFormatParams.CODE ? currency.getCurrencyCode() : currency.getSymbol(DEFAULT_LOCALE);
    // A null amount yields only the indicator, with no number.
    if (value == null) {
      return indicator;
    }
    // With no decimal places given, the currency's default is used, for example 2 for USD and 0
    // for JPY.
    int places = decimalPlaces != null ? decimalPlaces : currency.getDefaultFractionDigits();
    // The template puts the minus before the indicator, so -5 in USD gives "-$5.00".
    DecimalFlavor flavor = DecimalFlavor.builder().place(places).skipCommas(!showSeparators)
        .withTilde(value instanceof Double && tildeRequired((Double) value, decimalPlaces))
        .showPrefixSymbol(true).prefix(indicator).postfix("").formatTemplate("${format};-${format}").build();
    return formatDecimal(value.doubleValue(), flavor);
  }

  @Override
  public Locale getLocale(AppianScriptContext context) {
    // A null context gives US. Otherwise the context's locale is used, which validateLocale also
    // turns into US when it is null.
    return context == null ? DEFAULT_LOCALE : validateLocale(context.getLocale());
  }

  @Override
  public String getTimestamp(Locale locale) {
    String defaultTimeZone = "z"; //There is no default usage of TimeZone in minimal evaluation.
    // Example: "M/d/yyyy" + " " + "h:mm a" + "z" gives "M/d/yyyy h:mm az", with no space before
    // the zone letter.
    String pattern = getDate(locale) + " " + getTime(locale) + defaultTimeZone;
    return pattern;
  }

  @Override
  public void setDisplayFormatsForLocales(LocaleDisplayFormat[] ldfs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setArtificialAmPm(boolean artificialAmPm) {
    this.artificialAmPm = artificialAmPm;
  }

  @Override
  public boolean isArtificialAmPm() {
    return artificialAmPm;
  }

  public String excelPatternToDateFormatPattern(
      String excelPattern,
      Locale locale,
      TimeZone timeZone,
      Date fill,
      boolean isTimestampOnDts,
      boolean isSpecKeys) throws NumberFormatException {
    // The ICU zone is converted to a java.util zone by its ID. The toggles come from the
    // environment's provider, not from any field of this class.
    return ExcelDateFormatConverter.excelPatternToDateFormatPattern(
        excelPattern,
        locale,
        java.util.TimeZone.getTimeZone(timeZone.getID()),
        fill,
        isTimestampOnDts,
        isSpecKeys,
        EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles()
    );
  }
}
