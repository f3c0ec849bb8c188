/*
 * Expression function that looks up each key in one text. For each non-empty key it returns the
 * text after the next separator following the key, ending at a delimiter or a control character.
 * op reduces the first argument to a single string and delegates to the static keyval, which first
 * filters the separator and delimiter lists and then scans once per key. A missing key, separator
 * or text gives an empty string rather than an error. The exception is a found key with no usable
 * separator, which is governed by CHECK_EMPTY_SEPARATOR.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.common.AList;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.google.common.base.Strings;

import java.util.List;

/**
 * Extracts from a text the value following each given key, between a separator and a delimiter.
 */
public class KeyVal
      extends Signature {

    public static final String NOT_FOUND = "";
    public static final boolean INPUT_IS_LIST = true;
    public static final Type INPUT_TYPE = !INPUT_IS_LIST ? Type.STRING
            : Type.LIST_OF_STRING;
    /**
     * When true, a found key whose chosen separator is null or empty raises
     * IllegalArgumentException; when false, "=" is used instead. Being a mutable static, a change
     * affects every instance.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "MS_SHOULD_BE_FINAL", justification = "Functionality is fine, suppresses eclipse dead code warning.")
    public static boolean CHECK_EMPTY_SEPARATOR = true;

    public KeyVal() {
        super(Type.LIST_OF_STRING, new Type[] {INPUT_TYPE, Type.LIST_OF_STRING, Type.LIST_OF_STRING, Type.LIST_OF_STRING},
                new boolean[] { true, true, true, true });
        // Separators default to "=" and delimiters to empty text; an empty delimiter means the
        // value runs to the first control character or to the end of the text.
        setDefaultParameters(null, null, Type.STRING.valueOf("="), Type.STRING.valueOf(""));
    }

    @Override
    protected Value op(boolean[] scalar,
                       Value[] params,
                       AppianScriptContext context) {
        String text;
        Object obj = params[0].getValue();
        if (obj instanceof String[]) {
            String[] inputText = (String[]) obj;
            // Only the first element of a list input is searched; an empty list counts as empty
            // text, so every key yields NOT_FOUND.
            text = inputText.length > 0 ? inputText[0] : NOT_FOUND;
        } else {
            text = (String) obj;
        }

        String[] keys = (String[]) params[1].getValue();
        String[] separators = (String[]) params[2].getValue();
        String[] delimiters = (String[]) params[3].getValue();

        return Type.LIST_OF_STRING.valueOf(keyval(text, keys, separators, delimiters));
    }

    public static String[] keyval(String text, String[] keys, String[] separators, String[] delimiters) {
        /** There is no keyval if no keys are provided **/
        if (keys.length == 0){
            // Returns one empty entry rather than an empty array.
            return new String[] { NOT_FOUND };
        }
        /** Keep only the non-empty separators **/
        else if (separators != null && separators.length > 0) {
            List<String> separatorsList = new AList<String>();

            for (String separator : separators) {
                if (separator != null && separator.length() > 0) {
                    separatorsList.add(separator);
                }
            }
            if (separatorsList.size() == 0) {
                // A single null entry keeps the array non-empty for the modulo indexing below;
                // once a key is found, that null triggers the CHECK_EMPTY_SEPARATOR rule.
                separatorsList.add(null);
            }
            separators = separatorsList.toArray(new String[separatorsList.size()]);
        } else {
            separators = new String[] { null };
        }
        /** Keep only the non-empty delimiters **/
        if (delimiters != null && delimiters.length > 0) {
            List<String> delimitersList = new AList<String>();

            for (String delimiter : delimiters) {
                if (delimiter != null && delimiter.length() > 0) {
                    delimitersList.add(delimiter);
                }
            }
            if (delimitersList.size() == 0) {
                // Likewise a lone null delimiter, which selects the control-character rule below.
                delimitersList.add(null);
            }
            delimiters = delimitersList.toArray(new String[delimitersList.size()]);
        } else {
            delimiters = new String[] { null };
        }

        List<String> results = new AList<String>();

        /** Loop through keys find value for each key **/
        for (int k = 0; k < keys.length; k++) {
            final String key = keys[k];
            if (Strings.isNullOrEmpty(key)){
                // Null or empty keys add no entry, so the result can be shorter than keys. k still
                // advances, so separators and delimiters stay paired with each key's original
                // position.
                continue;
            }

            // The first occurrence of the key anywhere in the text is used, even inside a longer
            // word.
            int foundIndex = text == null ? -1 : text.indexOf(key);

            String result;
            if (key.length() > 0 && foundIndex >= 0) {
                if (separators != null && separators.length > 0) {
                    // Separators and delimiters cycle by key position: with keys {a,b,c} and
                    // separators {"=",":"}, a and c use "=" and b uses ":".
                    String separator = separators[k % separators.length];
                    String delimiter = delimiters[k % delimiters.length];

                    if (separator == null || separator.length() == 0) {
                        if (CHECK_EMPTY_SEPARATOR){
                            throw new IllegalArgumentException("Invalid Argument: Must have non empty separator");
                        }else{
                            separator = "=";
                        }
                    }

                    // The separator is searched from just after the key and need not be adjacent,
                    // so any characters in between are skipped.
                    int separatorIndex = text.indexOf(separator, foundIndex + key.length());

                    if (separatorIndex >= 0) {
                        int beginIndex = separatorIndex + separator.length();
                        int endIndex = -1;

                        if (delimiter != null && delimiter.length() > 0) {
                            endIndex = text.indexOf(delimiter, beginIndex);
                        } else {
                            /** Without a delimiter the value ends at the first control character **/
                            for (int i = beginIndex, n = text.length(); i < n; i++) {
                                final char character = text.charAt(i);
                                // Values below 32 are control characters such as tab, newline and
                                // carriage return.
                                if (character < 32) {
                                    endIndex = i;
                                    break;
                                }
                            }
                        }

                        /**
                         * Assign remainder of text if end of delimiter is not
                         * found.
                         **/
                        if (endIndex < 0) {
                            endIndex = text.length();
                        }
                        // Example: for text "name=Bob;age=7", keys {name,age}, separator "=" and
                        // delimiter ";", name is at 0, "=" at 4 and begin at 5; ";" at 8 gives
                        // Bob. age is at 9, "=" at 12 and begin at 13; with no ";" the end is 14,
                        // giving 7.
                        result = text.substring(beginIndex, endIndex);
                    } else {
                        // A key with no separator anywhere after it yields NOT_FOUND.
                        result = NOT_FOUND;
                    }
                } else {
                    result = NOT_FOUND;
                }
            } else {
                result = NOT_FOUND;
            }
            results.add(result);
        }

        String[] result = results.toArray(new String[results.size()]);
        return result;
    }

    @Override
    public Structure analyze(final StructureBindings context,
                           final String[] bodyFlags,
                           final Structure... body) {
        return new StructureType(Type.LIST_OF_STRING);
    }


}
