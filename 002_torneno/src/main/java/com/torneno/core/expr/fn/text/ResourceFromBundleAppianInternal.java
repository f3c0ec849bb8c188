/*
 * Resolves a localized message from a bundle-name suffix and a key, then optionally fills
 * positional placeholders with the remaining arguments. eval builds the full bundle name by
 * prefixing the first argument, reads the key and the context locale, and collects the arguments
 * from the third onward into an array. getInternationalizedValue loads the bundle for that locale,
 * checks each replacement's class against the allowed set and formats with
 * java.text.MessageFormat.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.expression.annotations.HiddenCategory;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Primitives;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Function which returns a localized string based on key and package
 * information.
 *
 * This uses our classname package naming convention for bundle names.
 *
 */
@HiddenCategory
public class ResourceFromBundleAppianInternal extends Function {

    public static final String FN_NAME = "resourceFromBundle_appian_internal";

    private static final Logger LOG = Logger.getLogger(ResourceFromBundleAppianInternal.class);
    private static final String BUNDLE_PREFIX = "text.java.com.torneno.core.";

    private static final Set<Class<?>> ALLOWED_PLACE_HOLDER_CLASSES;

    static {
        // Only boxed primitives and String may fill placeholders; any other class is rejected in
        // getInternationalizedValue.
        ALLOWED_PLACE_HOLDER_CLASSES = new ImmutableSet.Builder().addAll(Primitives.allWrapperTypes()).add(String.class).build();
    }

    @Override
    public boolean hideFromTrace() {
        return true;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        super.check(value, 2);

        String bundleName = BUNDLE_PREFIX + value[0].getRuntimeValue().getValue();
        // The key is taken with String.valueOf, so a null key value becomes the text "null"
        // instead of failing here.
        String key = String.valueOf((Object) value[1].getRuntimeValue().getValue());
        Locale locale = context.getLocale();

        Object[] replacementValues;

        if (value.length > 2) {
            replacementValues = new Object[value.length - 2];

            for (int i = 2; i < value.length; i++) {
                Value curr = value[i];

                // Argument i lands at index i - 2, so the third argument fills placeholder {0}; a
                // null argument stays null in the array.
                replacementValues[i - 2] = Value.isNull(curr) ? null : curr.getRuntimeValue().getValue();
            }
        } else {
            replacementValues = new Object[0];
        }

        return Type.STRING.valueOf(getInternationalizedValue(bundleName, key, locale, replacementValues));

    }

    public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... replacementValues) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale);
            String bundled = bundle.getString(key);
            // perform message format
            if (replacementValues.length > 0) {
                Object[] primitiveReplacements = new Object[replacementValues.length];

                for (int i = 0; i < replacementValues.length; i++) {
                    Object replacementValue = replacementValues[i];

                    if (replacementValue == null) {
                        primitiveReplacements[i] = null;
                    } else if (ALLOWED_PLACE_HOLDER_CLASSES.contains(replacementValue.getClass())) {
                        primitiveReplacements[i] = replacementValue;
                    } else {
                        // This exception is caught by the enclosing catch below, so callers see a
                        // logged error and get the key back, not an exception.
                        throw new IllegalArgumentException("The replacement parameter of " + FN_NAME
                                + " may only take Strings. Received " + replacementValue.getClass());
                    }

                }

                return new MessageFormat(bundled, locale).format(primitiveReplacements, new StringBuffer(), null).toString();
            } else {
                // Without replacements the bundled text is returned as stored, so its apostrophes
                // and braces are not processed by MessageFormat.
                return bundled;
            }
        } catch (Exception e) {
            LOG.error("Exception getting key: " + e, e);
        }
        // Any failure, such as a missing bundle or key, falls through to returning the key itself.
        return key;
    }
}
