/*
 * Supplies "/admin" as the suffix to the shared base-url function, so evaluation returns the suite
 * base URI followed by "/admin".
 */
package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

public class UrlForAdminAppianInternal extends UrlForAppianInternal {
  public static final String FN_NAME = "urlforadmin_appian_internal";

  public UrlForAdminAppianInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    return "/admin";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
