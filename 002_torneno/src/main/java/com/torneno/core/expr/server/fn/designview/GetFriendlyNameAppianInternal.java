package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

public class GetFriendlyNameAppianInternal extends Function {

  public static final String FN_NAME = "toFriendlyName_appian_internal";

  public static final String GENERIC_BUNDLE_NAME = "text.java.com.torneno.core.expd.FriendlyNames";
  private static final String LIVE_VIEW_BUNDLE_NAME = "text.java.com.torneno.core.expd.LiveViewFriendlyNames";

  /**
   * Entries are lowercase because parameter names are lowercased before lookup.
   */
  @VisibleForTesting
  public static final Set<String> FUNCTION_PARAMETERS_HANDLED = Sets.newHashSet("choice1", "localvar1");

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1);
    Value key = value[0];

    // Null and non-text arguments are returned unchanged rather than translated.
    if (Value.isNull(key) || !Type.STRING.equals(key.getType())) {
      return key;
    }

    Value<String> stringKey = key;
    return Type.STRING.valueOf(getFriendlyName(stringKey.getValue(), context.getLocale()));
  }

  /**
   * Gets the friendly name for the given key in the given locale. The generic resource bundle will be used.
   */
  public static String getFriendlyName(String key, Locale locale) {
    // A null or empty key, or a null locale, returns the key without touching any bundle.
    if (hasNullArguments(key, locale)) {
      return key;
    }
    ResourceBundle genericResourceBundle = ResourceBundle.getBundle(GENERIC_BUNDLE_NAME, locale);
    return getFriendlyName(key, genericResourceBundle);
  }

  /**
   * Gets the live view-specific friendly name for the given key in the given locale. If LiveViewFriendlyNames does
   * not have a key associated with the given key, the generic resource bundle will be used.
   */
  public static String getFriendlyNameForLiveView(String key, Locale locale) {
    if (hasNullArguments(key, locale)) {
      return key;
    }
    ResourceBundle liveViewResourceBundle = ResourceBundle.getBundle(LIVE_VIEW_BUNDLE_NAME, locale);
    String liveViewFriendlyName = getFriendlyName(key, liveViewResourceBundle);
    // A miss is detected by the result equalling the key. So a live-view entry whose text equals
    // its own key also falls back to the generic bundle.
    return key.equals(liveViewFriendlyName) ? getFriendlyName(key, locale) : liveViewFriendlyName;
  }

  private static String getFriendlyName(String key, ResourceBundle bundle) {
    // The key is normalized before lookup, so "Local Var 1" is looked up as "localvar1". Only
    // space characters are removed. When nothing matches, the original key is returned, not the
    // normalized one.
    String systemName = key.toLowerCase().trim().replace(" ", "");

    if (bundle.containsKey(systemName)) {
      return bundle.getString(systemName);
    }

    return key;
  }

  private static boolean hasNullArguments(String key, Locale locale) {
    return Strings.isNullOrEmpty(key) || (locale == null);
  }

}
