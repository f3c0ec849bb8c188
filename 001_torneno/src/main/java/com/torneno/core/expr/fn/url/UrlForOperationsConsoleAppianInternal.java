package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for Operations Console.
 */
public class UrlForOperationsConsoleAppianInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "urlforopsconsole_appian_internal";

  public UrlForOperationsConsoleAppianInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    // Appended with no separator, so the result is the suite base URI followed by /opsconsole.
    return "/opsconsole";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
