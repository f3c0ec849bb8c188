package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for Cloud Connected Database.
 */
public final class UrlForCloudDatabaseInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "urlforclouddatabase_appian_internal";

  public UrlForCloudDatabaseInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    // Appended with no separator, so the result is the suite base URI followed by /dblogin.
    return "/dblogin";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
