package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for the System Logs page
 */
public final class UrlForSystemLogsInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "urlforsystemlogs_appian_internal";

  public UrlForSystemLogsInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    // Appended with no separator, so the result is the suite base URI followed by /logs.
    return "/logs";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
