package com.torneno.suiteapi.expression;

import java.io.Serializable;
import java.util.Locale;

/**
 * One display format set for a locale: the name of the format (such as a date or number format)
 * and its pattern.
 */
public class LocaleDisplayFormat implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Locale locale;
  private final String formatName;
  private final String formatValue;

  public LocaleDisplayFormat(Locale locale, String formatName, String formatValue) {
    this.locale = locale;
    this.formatName = formatName;
    this.formatValue = formatValue;
  }

  public Locale getLocale() {
    return locale;
  }

  public String getFormatName() {
    return formatName;
  }

  public String getFormatValue() {
    return formatValue;
  }
}
