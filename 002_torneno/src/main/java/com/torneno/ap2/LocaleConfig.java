package com.torneno.ap2;

import com.torneno.common.config.ConfigObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.LocaleUtils;

/**
 * The locales the users may choose, read from its resources: one locale a line, such as en_US;
 * blank lines and lines starting with # are skipped. Without resources only the bootstrap locale
 * is supported.
 */
public class LocaleConfig extends ConfigObject {
  private static final Locale BOOTSTRAP_LOCALE = Locale.US;

  private final Set<Locale> supportedLocales = new LinkedHashSet<Locale>();

  /**
   * The locale used before the configuration is loaded.
   */
  public static Locale getBootstrapLocale() {
    return BOOTSTRAP_LOCALE;
  }

  @Override
  public void parse(InputStream resource) throws Exception {
    for (String line : IOUtils.readLines(resource, StandardCharsets.UTF_8)) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
        supportedLocales.add(LocaleUtils.toLocale(trimmed));
      }
    }
  }

  @Override
  public void finish() {
    if (supportedLocales.isEmpty()) {
      supportedLocales.add(BOOTSTRAP_LOCALE);
    }
  }

  public Set<Locale> getSupportedLocales() {
    return Collections.unmodifiableSet(supportedLocales);
  }
}
