package com.torneno.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource bundles through a ResourceBundle.Control, which decides where and in which
 * formats they are looked up, and gives their texts.
 */
public final class ControlBundleUtils {

  private ControlBundleUtils() {
  }

  public static ResourceBundle getBundle(String bundleName, Locale locale, ResourceBundle.Control control) {
    return ResourceBundle.getBundle(bundleName, locale, control);
  }

  /**
   * The text under the key in the bundle of the class, as it stands.
   */
  public static String getText(Class<?> clazz, Locale locale, ResourceBundle.Control control, String key) {
    return BundleUtils.getText(getBundle(BundleUtils.getBundleName(clazz), locale, control), key);
  }

  /**
   * The text under the key in the bundle of the class, formatted with the parameters.
   */
  public static String getText(Class<?> clazz, Locale locale, ResourceBundle.Control control, String key,
      Object... params) {
    return BundleUtils.getText(getBundle(BundleUtils.getBundleName(clazz), locale, control), key, params);
  }
}
