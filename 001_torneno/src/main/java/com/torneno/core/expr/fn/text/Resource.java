/*
 * Implements the resource function, which looks a key up in the resource_expression_function
 * bundle. The bundle is loaded on first use and cached in a static field. A null key gives null,
 * and a key the bundle lacks, or any exception during lookup, gives back the key itself.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.util.ResourceBundle;
import java.util.Set;

public class Resource extends UniformStringNoNullCheck {

  public static final String FN_NAME = "resource";

  private static final String BUNDLE_NAME = "resource_expression_function";

  private static ResourceBundle bundle;

  @Override
  public String op(String s) {
    return resource(s);
  }

  public static String resource(String key) {
    try {
      if (key == null) {
        return null;
      }

      // Loaded lazily with the default locale. If loading throws, the catch below returns the key
      // and the field stays null, so the next call tries to load again.
      if (bundle == null) {
        bundle = ResourceBundle.getBundle(BUNDLE_NAME);
      }

      if (!bundle.containsKey(key)) {
        return key;
      }

      return bundle.getString(key);
    } catch (Exception e) {
      return key;
    }
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.PARTIALLY_SUPPORTED_IN_DYNAMIC_OFFLINE;
  }
}
