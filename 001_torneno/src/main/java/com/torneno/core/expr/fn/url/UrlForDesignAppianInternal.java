package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for Appian Design.
 */
public final class UrlForDesignAppianInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "urlfordesign_appian_internal";

  public UrlForDesignAppianInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    // Appended with no separator, so the result is the suite base URI followed by /design.
    return "/design";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
