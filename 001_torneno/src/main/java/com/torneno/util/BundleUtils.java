package com.torneno.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads resource bundles and formats their texts with {@link MessageFormat}.
 */
public final class BundleUtils {

  private BundleUtils() {
  }

  /**
   * The bundle of a class has the class's fully qualified name.
   */
  public static String getBundleName(Class<?> clazz) {
    return clazz.getName();
  }

  public static ResourceBundle getBundle(String bundleName) {
    return ResourceBundle.getBundle(bundleName);
  }

  public static ResourceBundle getBundle(String bundleName, Locale locale) {
    return ResourceBundle.getBundle(bundleName, locale);
  }

  public static ResourceBundle getBundle(String bundleName, Locale locale, ClassLoader classLoader) {
    return ResourceBundle.getBundle(bundleName, locale, classLoader);
  }

  public static String getText(Class<?> clazz, Locale locale, String key) {
    return getText(getBundle(getBundleName(clazz), locale), key);
  }

  public static String getText(Class<?> clazz, Locale locale, String key, Object... params) {
    return getText(getBundle(getBundleName(clazz), locale), key, params);
  }

  /**
   * The text as it stands in the bundle, not formatted.
   */
  public static String getText(ResourceBundle bundle, String key) {
    return bundle.getString(key);
  }

  /**
   * The text formatted with the parameters in the bundle's locale; with null parameters the text
   * as it stands.
   */
  public static String getText(ResourceBundle bundle, String key, Object... params) {
    String pattern = bundle.getString(key);
    if (params == null) {
      return pattern;
    }
    return new MessageFormat(pattern, bundle.getLocale()).format(params);
  }

  /**
   * The text under the key, or the default value when the bundle does not hold the key.
   */
  public static String retrieveString(ResourceBundle bundle, String key, String defaultValue) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return defaultValue;
    }
  }

  /**
   * The number under the key, or the default value when the bundle does not hold the key or the
   * text is not a number.
   */
  public static long retrieveLong(ResourceBundle bundle, String key, long defaultValue) {
    String value = retrieveString(bundle, key, null);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
