/*
 * Implements an internal function that reads a message from a named bundle and fills in its
 * placeholders. eval takes the bundle suffix, the key and optional replacement values, and
 * resolves the bundle through ControlBundleUtils using the context's locale and resource bundle
 * control. The shared private getInternationalizedValue fetches the string and formats it with
 * MessageFormat. The public static overload loads bundles through BundleUtils instead. A missing
 * key or a disallowed argument class is logged at debug level and turned into the key itself.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.util.BundleUtils;
import com.torneno.util.ControlBundleUtils;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFromBundleAppianInternal extends PublicFunction {

  public static final String FN_NAME = "resourceFromBundle_appian_internal";
  public static final String BUNDLE_PREFIX = "text.java.com.torneno.core.";

  private static final Logger LOG = LoggerFactory.getLogger(ResourceFromBundleAppianInternal.class);

  // Classes accepted as message format arguments.
  private static ImmutableSet getAllowedPlaceHolderClasses() {
    // Holds the boxed primitives plus Character and String. Matching is by exact class, so other
    // types such as BigDecimal are refused.
    final Set<Class<?>> builder = new HashSet<>();

    builder.add(Byte.class);
    builder.add(Short.class);
    builder.add(Integer.class);
    builder.add(Long.class);
    builder.add(Float.class);
    builder.add(Double.class);
    builder.add(Boolean.class);
    builder.add(Void.class);
    builder.add(Character.class);
    builder.add(String.class);

    return ImmutableSet.ofCollection(builder);
  }

  /**
   * Built once when the class loads, before any eval can run.
   */
  private static final Set<Class<?>> ALLOWED_PLACE_HOLDER_CLASSES = getAllowedPlaceHolderClasses();

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  /*
   * Function needs at least 2 arguments - the bundle name and key.
   * Additional arguments are available for tokens in the message.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    super.check(value, 2);

    // The first argument is appended to the prefix, so "x" names the bundle
    // "text.java.com.torneno.core.x".
    String bundleName = BUNDLE_PREFIX + value[0].getRuntimeValue().getValue();
    // String.valueOf turns a null key into the text "null" rather than throwing.
    String key = String.valueOf(value[1].getRuntimeValue().getValue());

    Locale locale = asc.getLocale();
    ResourceBundle.Control control = asc.getExpressionEnvironment().getResourceBundleControl();

    Object[] replacementValues;
    if (value.length > 2) {
      replacementValues = new Object[value.length - 2];

      for(int i = 2 ; i < value.length; i++) {
        Value curr = value[i];
        // Null arguments stay null, and MessageFormat prints them as "null" in their placeholders.
        replacementValues[i-2] = Value.isNull(curr) ? null : curr.getRuntimeValue().getValue();
      }
    }
    else {
      replacementValues = new Object[0];
    }

    return Type.STRING.valueOf(getInternationalizedValueLimitingToBuiltInBundles(bundleName, key, locale, control, replacementValues));
  }

  // Limits value retrieval to the built-in message bundles.
  private static String getInternationalizedValueLimitingToBuiltInBundles(String bundleName, String key, Locale locale, ResourceBundle.Control control, Object... replacementValues) {
    ResourceBundle bundle = ControlBundleUtils.getBundle(bundleName, locale, control);
    return getInternationalizedValue(bundle, key, locale, replacementValues);
  }

  public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... replacementValues) {
    ResourceBundle bundle = BundleUtils.getBundle(bundleName, locale);
    return getInternationalizedValue(bundle, key, locale, replacementValues);
  }

  /**
   * bundle.getString throws for a missing key, so the catch returns the key. The
   * IllegalArgumentException for an unsupported argument class is caught the same way, so callers
   * never see it.
   */
  private static String getInternationalizedValue(ResourceBundle bundle, String key, Locale locale, Object... replacementValues) {
    try {
      String bundled = bundle.getString(key);
      if (replacementValues.length > 0) {
        Object[] primitiveReplacements = new Object[replacementValues.length];
        for (int i = 0; i < replacementValues.length; i++) {
          Object replacementValue = replacementValues[i];
          if (replacementValue == null) {
            primitiveReplacements[i] = null;
          } else if (ALLOWED_PLACE_HOLDER_CLASSES.contains(replacementValue.getClass())) {
            primitiveReplacements[i] = replacementValue;
          } else {
            throw new IllegalArgumentException("The replacement parameter of " + FN_NAME + " may only take Strings. Received " + replacementValue.getClass());
          }
        }

        // Formatting uses the caller's locale, so numbers follow its conventions; for example,
        // with Locale.US the pattern "{0} items" and the argument 1000 give "1,000 items".
        return new MessageFormat(bundled, locale).format(primitiveReplacements, new StringBuffer(), null).toString();
      }
      // Without replacements the raw bundle string is returned and MessageFormat is skipped, so
      // apostrophes and braces stay as written.
      return bundled;
    } catch (Exception e) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Exception getting key: " + key, e);
      }
      return key;
    }
  }
}
