/*
 * Provides an expression function that pluralizes one text argument using locale rules read from
 * classpath resources. The first eval reads the supported-locales list and, for each locale,
 * builds a chain: an exact singular-to-plural properties table, then word-ending rules in file
 * order. Each eval tries the language_country key, then the language alone. If neither key exists
 * or no rule matches, it returns the text unchanged.
 */
package com.torneno.core.expr.fn.text.plural;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PluralizeFunction extends PublicFunction {

  public static final String FN_NAME = "pluralize_appian_internal";

  private static final String HOME_DIR = "/pluralizer/";
  private static final String SUPPORTED_LOCALES = HOME_DIR + "supported-locales.txt";
  private static final String ENDINGS_TO_SUFFIX_FILE = HOME_DIR + "endings.%s.txt";
  //This properties file contains mappings which must be used prior to using any ending rules
  private static final String PLURALS_FILE = HOME_DIR + "plurals.%s.properties";

  /**
   * Stays null until the first eval, then holds the loaded rules for all later calls on this
   * instance.
   */
  private Map<String, Pluralizer> localeToPluralizer;

  private Map<String, Pluralizer> getLocales() {
    if (localeToPluralizer != null) {
      return localeToPluralizer;
    }

    return localeToPluralizer = loadAllSupportedLocales();
  }

  /**
   * Each line of the supported-locales file becomes a key exactly as written, without trimming.
   * Lookups build keys from upper-cased codes such as "EN_US" or "EN", so a key only matches in
   * that form. One locale whose files fail to load aborts the whole load.
   */
  private Map<String, Pluralizer> loadAllSupportedLocales() {
    Map<String, Pluralizer> localeToPluralizer = new TreeMap<>();

    PluralNameResourceFileManager.readAllLinesOrFail(SUPPORTED_LOCALES)
        .forEach(locale -> localeToPluralizer.put(locale, prepare(locale)));

    return localeToPluralizer;
  }

  /**
   * The properties table goes first so that its explicit mappings override the ending rules. Any
   * failure is rethrown with the locale added to its message.
   */
  private Pluralizer prepare(String locale) {
    try {
      List<Pluralizer> all = new ArrayList<>();

      Pluralizer properties = loadSingularToPluralPropertiesFileOrFail(locale);
      all.add(properties);

      Collection<Pluralizer> regex = loadRegularExpressionToSuffixFileOrFail(locale);
      all.addAll(regex);

      return new CollectionPluralizer(all);
    } catch (Exception cause) {
      throw new PluralizerException(
          cause.getMessage() + ", locale=" + locale, cause);
    }
  }

  private Collection<Pluralizer> loadRegularExpressionToSuffixFileOrFail(String locale) {
    String filename = String.format(ENDINGS_TO_SUFFIX_FILE, locale);
    List<Pluralizer> pluralizers = new ArrayList<>();

    PluralNameResourceFileManager.readAllLinesOrFail(filename).forEach(line -> {
      String trimmed = line.trim();
      // Blank lines and lines starting with # are skipped after trimming. Every other line must be
      // a valid ending rule, or WordEndingPluralizer throws.
      if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        pluralizers.add(new WordEndingPluralizer(trimmed));
      }
    });

    return pluralizers;
  }

  private Pluralizer loadSingularToPluralPropertiesFileOrFail(String locale) {
    String filename = String.format(PLURALS_FILE, locale);
    Properties properties = PluralNameResourceFileManager.readPropertiesOrFail(filename);
    return new PropertiesFilePluralizer(properties);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    check(params, 1, 1);
    Locale locale = context.getLocale();

    // Language and country are upper-cased here to match the map keys; getLocales loads the
    // resources on the first call.
    return value(makePlural(
        textFrom(params),
        locale.getLanguage().toUpperCase(),
        locale.getCountry().toUpperCase(),
        getLocales()));
  }

  private static String textFrom(Value[] values) {
    return (String) values[0].getValue();
  }

  private static String makePlural(
      String singularText,
      String language,
      String country,
      Map<String, Pluralizer> localeToPluralizer) {

    // Try with language + country first.
    String locale = language + "_" + country;
    // With no country, Locale returns "", so the key becomes, for example, "EN_" and matches only
    // if the file lists that exact key.
    Pluralizer localePluralizer = localeToPluralizer.get(locale);
    if (null != localePluralizer) {
      String plural = localePluralizer.pluralOrNull(singularText);
      if (null != plural) {
        return plural;
      }
    }
    
    // Look for language support, and language only, second.
    Pluralizer languagePluralizer = localeToPluralizer.get(language);
    if (null != languagePluralizer) {
      String plural = languagePluralizer.pluralOrNull(singularText);
      if (null != plural) {
        return plural;
      }
    }    

    // Unknown locales and unmatched words fall through to the original text rather than an error.
    return singularText;
  }

  private static Value value(String plural) {
    return Type.STRING.valueOf(plural);
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
