/*
 * Supplies "/quickapps" as the suffix to the shared base-url function, so evaluation returns the
 * suite base URI plus that path; toString reports the function name.
 */
package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for QuickApps.
 */
public final class UrlForQuickAppsAppianInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "urlforquickapps_appian_internal";

  public UrlForQuickAppsAppianInternal(SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    return "/quickapps";
  }

  @Override
  public String toString() {
    return FN_NAME;
  }
}
