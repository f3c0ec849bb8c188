/*
 * Builds the localized label for an add action in the design view from a suggestion dictionary.
 * eval reads the suggestions, an optional prefix flag and an operation name. getFriendlyAddName
 * then picks a name from the suggestion's title and its count of provided types, prepends the
 * operation name or "insert" when asked, and looks the combined key up in the add-friendly-names
 * resource bundle.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;

public class GetFriendlyAddNameAppianInternal extends Function {

    public final static String FN_NAME = "getFriendlyAddName_appian_internal";
    private final static String FRIENDLY_NAME_RESOURCE_BUNDLE = "text.java.com.torneno.core.expd.expd_addfriendlynames";
    /**
     * Titles listed in components become the name directly, while titles in insertableComponents
     * qualify only when exactly one type is provided and then switch the prefix to "insert".
     */
    private static final List<String> components = Lists.newArrayList("images", "videos", "links", "gridlayoutcolumn", "gridcolumns", "buttons");
    private static final List<String> insertableComponents = Lists.newArrayList("dynamiclink", "buttonlayout");

    @Override
    public boolean hideFromTrace() {
        return true;
    }

    @Override public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 3);

        Value<Dictionary> suggestions = value[0];
        Value includePrefixValue = value[1];
        String    operationName  = value[2].getValue().toString();
        boolean includePrefix = true;

        // A null flag keeps the default of true, so the prefix is included unless false is passed
        // explicitly.
        if(!includePrefixValue.isNull()) {
            includePrefix = includePrefixValue.booleanValue();
        }

        return Type.STRING.valueOf(getFriendlyAddName(suggestions, includePrefix, operationName, context.getLocale()));
    }

    public static String getFriendlyAddName(Value<Dictionary> suggestions, boolean includePrefix, String operationName, Locale locale) {
        String name = null;
        String prefix = operationName;

        if(suggestions.isNull() || (suggestions.getValue() == null)) {
            name = "item";
        }
        else {
            Dictionary dict = suggestions.getValue();
            Value titleValue = dict.getValue("title");
            Value providedTypes = dict.getValue("providedTypes");
            int numProvidedTypes = 0;
            // A null or empty providedTypes list counts as zero types, which rules out the
            // insertable case and leads to "item" unless the title is in components.
            if (Value.isNull(providedTypes) || Value.isEmptyList(providedTypes)) {
                numProvidedTypes = 0;
            }else{
                Value typesRuntimeValue = providedTypes.getRuntimeValue();
                Object[] providedTypeArray = (Object[]) typesRuntimeValue.getValue();
                numProvidedTypes = providedTypeArray.length;
            }

            if (!Value.isNull(titleValue)) {
                String title = titleValue.toString().toLowerCase();

                // For example, the title "DynamicLink" with one provided type and the operation
                // "add" gives the key "insertdynamiclink", while the same title with two types
                // leaves name null and ends as "addcomponent".
                if (components.contains(title)) {
                    name = title;
                }
                else if (numProvidedTypes == 1) {
                    if(insertableComponents.contains(title)){
                      name = title;
                      prefix = "insert";
                    }
                }
            }

            if (name == null) {
                if (numProvidedTypes > 1) {
                    name = "component";
                }
                else {
                    name = "item";
                }
            }
        }

        // Get resource key which means creating one from the prefix and name if necesary.
        String resourceKey;
        // Without the prefix the key is the bare name, for example "buttons" rather than
        // "addbuttons".
        if (!includePrefix) {
            resourceKey = name;
        }
        else {
            resourceKey = prefix + name;
        }

        return ResourceFromBundleAppianInternal.getInternationalizedValue(FRIENDLY_NAME_RESOURCE_BUNDLE, resourceKey, locale);
    }
}
