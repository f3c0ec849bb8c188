/*
 * Turns error codes into localized message and title text by looking up keys in resource bundles
 * for a fixed locale and bundle-loading control. The message key is the error code's string form.
 * The title key adds a ".title" suffix, but only for codes that report a title. Other codes get a
 * shared default title from this class's own bundle.
 */
package com.torneno.common;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.exceptions.AppianErrorCodeTitleFormatter;
import com.torneno.suiteapi.common.exceptions.AppianErrorCodeFormatter;
import com.torneno.util.BundleUtils;
import com.torneno.util.ControlBundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats AppianErrorCodes with a custom ResourceBundle
 */
public class CustomResourceBundleControlLocaleFormatter implements AppianErrorCodeFormatter, AppianErrorCodeTitleFormatter {

  /*
   * Default resource property for getting a error title when it not available
   * from a particular AppianError
   */
  private static final String DEFAULT_TITLE = "default.title";

  private final Locale locale;
  private final ResourceBundle.Control control;

  public CustomResourceBundleControlLocaleFormatter(Locale locale, ResourceBundle.Control control) {
    this.locale = locale;
    this.control = control;
  }

  @Override
  public String format(AppianErrorCode errorCode, Object... arguments) {
    // The error code's class is passed with the locale and control, so the bundle is chosen
    // relative to that class rather than this formatter.
    return getText(errorCode.getClass(), locale, control, errorCode.toString(), arguments);
  }

  @Override
  public String formatTitle(AppianErrorCode errorCode, Object... arguments) {
    if (errorCode.hasTitle()) {
      return getText(errorCode.getClass(), locale, control, errorCode.toString() + ".title", arguments);
    }

    // The default title is looked up through BundleUtils without the custom control, under the key
    // default.title.
    return getDefaultTitle(locale);
  }

  private static String getText(Class<?> clazz, Locale targetLocale, ResourceBundle.Control control, String key, Object[] params) {
    return ControlBundleUtils.getText(clazz, targetLocale, control, key, params);
  }

  private static String getText(Class<?> clazz, Locale targetLocale, String key, Object[] params) {
    return BundleUtils.getText(clazz, targetLocale, key, params);
  }

  private static String getDefaultTitle(Locale locale) {
    return BundleUtils.getText(CustomResourceBundleControlLocaleFormatter.class, locale, DEFAULT_TITLE);
  }
}
