/*
 * Exposes a script function that fills named placeholders in a pattern string from a dictionary,
 * formatting with the locale taken from the script context. eval unwraps the arguments,
 * replaceTokens returns early when there is nothing to substitute, dictionaryToMap turns the
 * dictionary into a map of string values, and the final overload hands that map to ICU
 * MessageFormat, which resolves each named placeholder such as {name} against the map keys.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Maps;
import com.ibm.icu.text.MessageFormat;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Private method for substituting tokens in a string with dictionary values.
 * This is different from the public process model function because it actually
 * takes in the locale from our scripting context.
 */
public class ReplaceNamedTokensAppianInternal extends Function {

    private static final long serialVersionUID = -5479015383060325375L;
    public static final String FN_NAME = "replacenamedtokens_appian_internal";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 2);

        Value rawValue = value[0].getRuntimeValue();
        // A null runtime value gives a null pattern, which replaceTokens returns as null; any
        // other value is converted with toString, so non-text inputs are formatted too.
        String rawString = Value.isNull(rawValue) ? null : rawValue.getValue().toString();
        Dictionary replacements = null;

        if (value.length == 2) {
            Value secondArg = value[1].getRuntimeValue();

            // Only a dictionary is accepted as the second argument; anything else fails the call
            // instead of being ignored.
            if (!Type.DICTIONARY.equals(secondArg.getType())) {
                throw new IllegalArgumentException("The second argument to " + FN_NAME + " must be a Dictionary");
            }

            replacements = secondArg.getValue();
        }

        return Type.STRING.valueOf(replaceTokens(context.getLocale(), rawString, replacements));
    }

    public static String replaceTokens(Locale locale, String value, Dictionary replacements) {
        if (value == null) {
            return null;
        }

        // With no dictionary, or an empty one, the input comes back untouched, so it skips
        // MessageFormat and the quote and brace handling that would otherwise apply.
        if (replacements == null) {
            return value;
        }

        if (replacements.keySet().size() == 0) {
            return value;
        }

        return replaceTokens(new MessageFormat(value, locale), dictionaryToMap(replacements));
    }

    private static Map<String, String> dictionaryToMap(Dictionary dict) {
        Map<String, String> map = Maps.newHashMap();

        Iterator<Map.Entry<String, Object>> iter = dict.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry<String, Object> item = iter.next();

            // Each dictionary value is cast to Variant; a null runtime value or a null payload
            // becomes a null map entry, a String is kept, and any other payload type aborts the
            // whole conversion.
            Value dictEntry = ((Variant) item.getValue()).getRuntimeValue();
            String value = null;

            if (dictEntry != null) {
                Object dictValue = dictEntry.getValue();

                if (dictValue != null) {
                    if (dictValue instanceof String) {
                        value = (String) dictValue;
                    } else {
                        throw new IllegalArgumentException("The replacement parameter of " + FN_NAME
                                + " may only take Strings. Received " + dictValue.getClass());
                    }
                }
            }
            map.put(item.getKey(), value);
        }

        return map;
    }

    public static String replaceTokens(MessageFormat messageFormat, Map<String, String> replacements) {
        Objects.requireNonNull(messageFormat, "messageFormat must not be null");
        return messageFormat.format(replacements, new StringBuffer(), null).toString();
    }
}
