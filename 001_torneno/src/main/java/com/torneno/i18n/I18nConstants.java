package com.torneno.i18n;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Constants about the languages the product supports.
 */
public final class I18nConstants {

  /**
   * The locales written right to left: Arabic, Hebrew (under both its current and its former
   * language code), Persian and Urdu.
   */
  private static final Set<Locale> RTL_LOCALES;
  static {
    Set<Locale> locales = new LinkedHashSet<>();
    for (String language : new String[] {"ar", "he", "iw", "fa", "ur"}) {
      locales.add(new Locale(language));
    }
    RTL_LOCALES = Collections.unmodifiableSet(locales);
  }

  private I18nConstants() {
  }

  public static Set<Locale> getRtlLocales() {
    return RTL_LOCALES;
  }
}
