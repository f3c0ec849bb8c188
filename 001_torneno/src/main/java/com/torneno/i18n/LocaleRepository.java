package com.torneno.i18n;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The locales the platform knows, looked up by their text form ("en_US" or "en-US").
 */
public final class LocaleRepository {

  private static final Map<String, Locale> LOCALES_BY_NAME = Collections.unmodifiableMap(
      Arrays.stream(Locale.getAvailableLocales())
          .filter(locale -> !locale.getLanguage().isEmpty())
          .collect(Collectors.toMap(locale -> locale.toString().toLowerCase(Locale.ROOT), Function.identity(),
              (first, second) -> first)));

  private LocaleRepository() {
  }

  /**
   * @return the known locale written as the given text, or null when the text names no known
   *         locale
   */
  public static Locale getLocale(String locale) {
    if (locale == null) {
      return null;
    }
    return LOCALES_BY_NAME.get(locale.replace('-', '_').toLowerCase(Locale.ROOT));
  }
}
