/*
 * Resolves a small fixed set of system text keys to localized strings, using the
 * ResourceBundle.Control given at construction for every lookup. Keys are dispatched by their
 * shape: day keys, the required-value message and the byte size units each come from a different
 * bundle. Any other key is rejected with IllegalArgumentException.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.Localization;
import com.torneno.core.expr.fn.convert.UiTransformRequiredAppianInternal;
import com.torneno.util.ControlBundleUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class PreparedBundleImpl implements PreparedBundle {

  public static final String CONTENT_UTILS_BUNDLE_NAME = "com.torneno.content.util.ContentUtils";
  private static final String GENERAL_DDD_PREFIX = "GENERAL_ddd_";
  private final ResourceBundle.Control control;

  // Size unit keys in the ContentUtils bundle
  private static final String BYTES = "BYTES", KB = "KB", MB = "MB", GB = "GB", TB = "TB";
  private static final Set<String> BYTES_KEYS = new HashSet<>(Arrays.asList(BYTES, KB, MB, GB, TB));

  public PreparedBundleImpl(ResourceBundle.Control control) {
    this.control = control;
  }

  @Override
  public String getSystemDefinedText(Locale locale, String key) {
    if (key.startsWith(GENERAL_DDD_PREFIX)) {
      // For "GENERAL_ddd_7" this parses 7 and passes. "GENERAL_ddd_32" fails the range check, and
      // a non-numeric suffix throws NumberFormatException, which is itself an
      // IllegalArgumentException.
      int day = Integer.parseInt(key.substring(GENERAL_DDD_PREFIX.length()));
      if(day < 1 || day > 31) {
        throw new IllegalArgumentException(key);
      }

      return ControlBundleUtils.getText(Localization.class, locale, control, key);
    } else if (key.equals("AValueIsRequired")) {
      return ControlBundleUtils.getText(UiTransformRequiredAppianInternal.class, locale, control, key);
    } else if (BYTES_KEYS.contains(key)) {
      // Size units are read by key straight from the named ContentUtils bundle, not looked up
      // through a class.
      return ControlBundleUtils.getBundle(CONTENT_UTILS_BUNDLE_NAME, locale, control).getString(key);
    } else {
      throw new IllegalArgumentException(key);
    }
  }
}
