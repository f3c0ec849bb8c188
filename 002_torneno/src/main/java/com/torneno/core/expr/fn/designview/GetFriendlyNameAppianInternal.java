package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * Expression function to get a property bundle and return a friendly name to be displayed on the
 * design pane for a sysrule.
 */
public class GetFriendlyNameAppianInternal extends Function {
  public static final String FN_NAME = "toFriendlyName_appian_internal";
  public static final String GENERIC_BUNDLE_NAME = "text.java.com.torneno.core.expd.FriendlyNames";
  private static final String LIVE_VIEW_BUNDLE_NAME = "text.java.com.torneno.core.expd.LiveViewFriendlyNames";

  @VisibleForTesting
  public static final Set<String> FUNCTION_PARAMETERS_HANDLED = Sets.newHashSet("choice1", "localvar1");

  /**
   * Return a friendly name to be displayed on the design pane for a sysrule.
   *
   * @param evalPath Expression tree evaluation context
   * @param value Value of the function call. For example, the value with the key 'a!booleanEquals'
   *     when calling toFriendlyName_appian_internal(a!booleanEquals())
   * @param context The context which contains context information such as locale
   * @return the friendly name, or the given value if there is none
   * @throws ScriptException Raised if there are any problems during invocation
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    check(value, 1);
    Value key = value[0];

    // Null and non-string keys are returned unchanged
    if (Value.isNull(key) || !Type.STRING.equals(key.getType())) {
      return key;
    }

    Value<String> stringKey = key;
    // A string key is looked up in the generic bundle with the caller's locale.
    return Type.STRING.valueOf(getFriendlyName(stringKey.getValue(), context.getLocale()));
  }

  /**
   * Returns the friendly name for the specified key and locale.
   *
   * @param key The key to return the friendly name for
   * @param locale The locale to get the friendly name for
   * @return The friendly name from the bundle, or the key if it is not found
   */
  public static String getFriendlyName (String key, Locale locale) {
    // A null or empty key, or a null locale, returns the key without any bundle lookup.
    if (hasNullArguments(key, locale)) {
      return key;
    }

    // ResourceBundle.getBundle throws MissingResourceException if no bundle of this name can be
    // found.
    ResourceBundle bundle =  ResourceBundle.getBundle(GENERIC_BUNDLE_NAME, locale);
    return getFriendlyName(key, bundle);
  }

  /**
   * Returns the friendly name for the specified key and locale.
   * If the friendly name is not found in the Live View name bundle, it will look in
   * the generic name bundle, and if not found there it will return the key.
   *
   * @param key The key to return the friendly name for
   * @param locale The locale to get the friendly name for
   * @return The friendly name from the bundle, or the key if it is not found
   */
  public static String getFriendlyNameForLiveView (String key, Locale locale) {
    if (hasNullArguments(key, locale)) {
      return key;
    }

    ResourceBundle bundle =  ResourceBundle.getBundle(LIVE_VIEW_BUNDLE_NAME, locale);
    // A live view entry whose text equals the key is treated as not found, so the generic bundle
    // is tried next.
    String liveViewFriendlyName = getFriendlyName(key, bundle);

    // If not found in the Live View names, look in the generic names.
    return key.equals(liveViewFriendlyName) ? getFriendlyName(key, locale) : liveViewFriendlyName;
  }

  private static String getFriendlyName(String key, ResourceBundle bundle) {
    // Keys are normalised before lookup. For example, " Boolean Equals " becomes "booleanequals".
    // When no entry is found, the original key is returned, not the normalised one.
    String systemName = key.toLowerCase().trim().replace(" ", "");
    return bundle.containsKey(systemName) ? bundle.getString(systemName) : key;
  }

  private static boolean hasNullArguments (String key, Locale locale) {
    return Strings.isNullOrEmpty(key) || locale == null;
  }

  @Override
  public boolean hideFromTrace() {
    return true;
  }
}
