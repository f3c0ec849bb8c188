package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.portable.environment.SettingsProvider;

/**
 * @return The function that retrieves the base url for appian internal use.
 */
public class BaseUrlAppianInternal extends UrlForAppianInternal {

  public static final String FN_NAME = "baseurl_appian_internal";

  public BaseUrlAppianInternal(final SettingsProvider settingsProvider) {
    super(settingsProvider);
  }

  @Override
  String pathAppendedToBase() {
    // Empty suffix, so the result is the suite base URI exactly as the settings provider returns
    // it.
    return "";
  }

  @Override
  public String toString() {
    return "base url";
  }

}
