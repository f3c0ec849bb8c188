/*
 * Finds the 1-based position of one string inside another, ignoring case, from a 1-based start,
 * and returns 0 when nothing matches. eval first replaces null list arguments with empty lists
 * before the inherited evaluation. op handles empty search text and a null start, and search
 * lowercases both strings, builds a regex and maps the match offset back to a position. In byte
 * mode a ? in the search text matches any single character, * is rejected, and the result counts
 * UTF-8 bytes instead of characters.
 */
package com.torneno.core.expr.fn.text;

import com.appian.core.collections.Iterables2;
import com.torneno.core.Localization;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search one string within another, starting at an index, ignoring case and locale issues.
 */
public class Search extends Signature {

    public static final int SEARCH_NOT_FOUND = 0;

    private final boolean searchByte;

    /**
     * @param searchByte
     *            search by byte (true), or character (false)
     */
    public Search(boolean searchByte) {
        super(Type.INTEGER, new Type[] { Type.STRING, Type.STRING, Type.INTEGER });

        this.searchByte = searchByte;

        setDefaultParameters(null, null, Type.INTEGER.valueOf(1));
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context)
        throws ScriptException {
        for (int i = 0; i < 2; i++) {
            Value value = values[i];

            Type vType = value.getType();

            // Only null values of list type are replaced with an empty list of the same type; null
            // scalars pass through to op unchanged.
            if (value.isNull() && vType.isListType()) {
                values[i] = vType.valueOf(vType.emptyOf());
            }
        }

        return super.eval(evalPath, values, context);
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
        String findText = params[0].getValue();
        String withinText = params[1].getValue();

        // An empty or null search text is an error in byte mode but simply returns 0 in character
        // mode.
        if (findText == null || findText.length() == 0) {
            if (searchByte) {
                throw new IllegalArgumentException("Cannot find empty string");
            } else {
                return Type.INTEGER.valueOf(SEARCH_NOT_FOUND);
            }
        }

        // A null start index means not found
        if (params[2].isNull()) {
            return Type.INTEGER.valueOf(SEARCH_NOT_FOUND);
        }
        int start = ((Integer) params[2].getValue()).intValue();

        return Type.INTEGER.valueOf(search(findText, withinText, start, context.getSession().getLocale()));
    }

    private int search(String findText, String withinText, int start, Locale locale) {
    	locale = Localization.validateLocale(locale);

        if (searchByte && findText.contains("*")) {
            throw new ExpressionRuntimeException("Star wildcard is not valid");
        }

        try {
            // Converts the 1-based start to a 0-based offset; starts of 0 or below search from the
            // beginning, and a start past the text length makes find throw, which the catch below
            // turns into 0.
            start = Math.max(0, start - 1);
            findText = findText.toLowerCase(locale);
            if (searchByte) {
                // For example "a?c" becomes the quoted "a" joined by "." to the quoted "c", so it
                // matches "abc" or "axc" while other regex characters stay literal.
                findText = quoteEverythingExceptQuestionMark(findText);
            } else {
                findText = Pattern.quote(findText);
            }

            withinText = withinText.toLowerCase(locale);
            Pattern pattern = Pattern.compile(findText);
            Matcher matcher = pattern.matcher(withinText);

            if (!matcher.find(start)) return SEARCH_NOT_FOUND;

            if (searchByte) {
                // The byte position is the UTF-8 length of the text before the match plus one:
                // finding "a" in "éa" gives a prefix "é" of 2 bytes, so the result is 3.
                return withinText.substring(0, matcher.start()).getBytes(Charsets.UTF_8).length + 1;
            } else {
                return matcher.start() + 1;
            }
        } catch (Exception e) {
            return SEARCH_NOT_FOUND;
        }
    }

    private static String quoteEverythingExceptQuestionMark(String s) {
        Iterable<String> quoted = Iterables2.select(Splitter.on('?').split(s), asQuoted);

        return Joiner.on('.').join(quoted);
    }

    private static final Function<String, String> asQuoted = new Function<String, String>() {
        @Override
        public String apply(String s) {
            return Pattern.quote(s);
        }
    };

    @Override
    public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body)
        throws ScriptException {
        return new StructureTypes(Type.INTEGER, Type.LIST_OF_INTEGER);
    }
}
