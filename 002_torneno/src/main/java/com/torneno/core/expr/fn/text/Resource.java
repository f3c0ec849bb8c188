/*
 * Looks up a script function's text by key in a fixed resource bundle, loading the bundle once
 * into a shared static field on first use.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.ResourceBundle;

/**
 *
 * Returns a localized String based on the key is provided
 *
 */
public class Resource extends UniformStringNoNullCheck {

  private static final String BUNDLE_NAME = "resource_expression_function";
  private static ResourceBundle bundle;

  public Resource() {
    super();
  }

  @Override
  public String op(String item) {
    return resource(item);
  }

  public static String resource(String key) {
    try {
      if (key == null) { return null; }
      if (Resource.bundle == null) {
        Resource.bundle = ResourceBundle.getBundle(BUNDLE_NAME);
      }
      // Falls back to the key itself when it is missing or when loading or reading the bundle
      // throws; a null key returns null.
      if (!Resource.bundle.containsKey(key)) { return key; }
      return Resource.bundle.getString(key);
    } catch (Exception e) {
      return key;
    }
  }

}
