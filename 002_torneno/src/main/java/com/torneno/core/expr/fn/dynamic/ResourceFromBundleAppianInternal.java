/*
 * Looks up a locale-specific string in a resource bundle under a fixed core prefix and returns it
 * as a text value. Arguments after the bundle name and key fill the string's MessageFormat
 * placeholders in order. Only String and primitive wrapper values may fill them. Any failure is
 * logged, and the key itself is returned instead of an error.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.suiteapi.expression.annotations.HiddenCategory;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Primitives;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Set;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.log4j.Logger;

@HiddenCategory
public class ResourceFromBundleAppianInternal extends Function {

  private static final Logger LOG = Logger.getLogger(ResourceFromBundleAppianInternal.class);

  /**
   * Constant for the base Core Expression bundle.
   */
  private static final String BUNDLE_PREFIX = "text.java.com.torneno.core.";

  /**
   * Matching is by exact class, so a subclass or any other object type is rejected.
   */
  private static final Set<Class<?>> ALLOWED_PLACE_HOLDER_CLASSES = new ImmutableSet.Builder<Class<?>>()
      .addAll(Primitives.allWrapperTypes()).add(String.class).build();

  @Override
  public boolean hideFromTrace() {
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] val, AppianScriptContext context) throws ScriptException {
    super.check(val, 2);

    // The first argument names a bundle under the core prefix. For example, "expd.FriendlyNames"
    // becomes "text.java.com.torneno.core.expd.FriendlyNames".
    final String bundleName = BUNDLE_PREFIX + val[0].getRuntimeValue().getValue();
    // A null key becomes the text "null" through String.valueOf.
    final String key = String.valueOf(val[1].getRuntimeValue().getValue());

    String valueString;
    try {
      valueString = ResourceBundle.getBundle(bundleName, context.getLocale()).getString(key);
      // The third argument onward maps to {0}, {1} and so on; for example, three arguments yield a
      // single replacement used as {0}.
      if (val.length > 2) {
        Object[] primitiveReplacements = new Object[val.length - 2];
        for (int i = 2; i < val.length; i++) {
          Value curr = val[i].getRuntimeValue();
          // Null replacements stay null, and MessageFormat prints them as "null".
          if (curr == null || curr.isNull()) {
            primitiveReplacements[i-2] = null;
          } else if (!ALLOWED_PLACE_HOLDER_CLASSES.contains(curr.getValue().getClass())) {
            // This is caught below, so the caller receives the key rather than an error.
            throw new IllegalArgumentException(
                "The replacement parameter of resourceFromBundle_appian_internal may only take Strings. Received "
                    + curr.getValue().getClass()
            );
          } else {
            primitiveReplacements[i-2] = curr.getValue();
          }
        }
        return Type.STRING.valueOf(
                new MessageFormat(valueString, context.getLocale())
                    .format(primitiveReplacements, new StringBuffer(), null).toString());

      } else {
        return Type.STRING.valueOf(valueString);
      }
    } catch (Exception e) {
      LOG.error("Exception getting key: " + e, e);
      // This covers a missing bundle, a missing key and a disallowed replacement type alike.
      return Type.STRING.valueOf(key);
    }

  }
}
