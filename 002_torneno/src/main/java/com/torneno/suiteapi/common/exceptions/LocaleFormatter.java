package com.torneno.suiteapi.common.exceptions;

import com.torneno.exceptions.AppianErrorCode;
import com.torneno.exceptions.AppianErrorCodeTitleFormatter;
import com.torneno.util.BundleUtils;

import java.util.Locale;

/**
 * Formats error codes from the resource bundle of the code's class in one locale: the message
 * under the code's string, the title under the code's string plus ".title".
 */
public class LocaleFormatter implements AppianErrorCodeFormatter, AppianErrorCodeTitleFormatter {

  private static final String DEFAULT_TITLE = "default.title";

  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale;
  }

  @Override
  public String format(AppianErrorCode errorCode, Object... arguments) {
    return BundleUtils.getText(errorCode.getClass(), locale, errorCode.toString(), arguments);
  }

  @Override
  public String formatTitle(AppianErrorCode errorCode, Object... arguments) {
    if (errorCode.hasTitle()) {
      return BundleUtils.getText(errorCode.getClass(), locale, errorCode.toString() + ".title", arguments);
    }
    return getDefaultTitle();
  }

  String getDefaultTitle() {
    return BundleUtils.getText(LocaleFormatter.class, locale, DEFAULT_TITLE);
  }
}
