package com.torneno.environments.core;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up resource bundles from properties files only, and falls back to the base bundle rather
 * than to the default locale of the machine, so the result does not depend on where it runs.
 */
public class DefaultResourceBundleControl extends ResourceBundle.Control {

  public DefaultResourceBundleControl() {
  }

  @Override
  public java.util.List<String> getFormats(String baseName) {
    return FORMAT_PROPERTIES;
  }

  @Override
  public Locale getFallbackLocale(String baseName, Locale locale) {
    return null;
  }
}
