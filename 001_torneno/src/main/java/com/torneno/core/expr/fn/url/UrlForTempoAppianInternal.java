package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for Appian Tempo.
 */
public final class UrlForTempoAppianInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "urlfortempo_appian_internal";

  public UrlForTempoAppianInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    // Appended with no separator, so the result is the suite base URI followed by /tempo.
    return "/tempo";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
