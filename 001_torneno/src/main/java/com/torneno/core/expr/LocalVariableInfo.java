/*
 * Immutable record of one local variable, holding its name, type, value, parse id, lexical
 * position, line, and with-like and async flags. toMapValue turns it into a dictionary under the
 * public key constants and chooses the value and placeholder together. An async variable gets a
 * null value and a "loading" placeholder. An excluded large value gets a null value and a "value
 * not available" placeholder. Otherwise the value is stored with a null placeholder. Placeholder
 * text comes from a resource bundle named after this class, for the given locale.
 */
package com.torneno.core.expr;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentImmutableDictionary;

import java.util.Locale;
import java.util.ResourceBundle;

public final class LocalVariableInfo {
    /**
     * Used as the resource bundle base name, so the bundle must be named after this fully
     * qualified class.
     */
    private static final String CLASS_NAME = LocalVariableInfo.class.getName();
    /**
     * Message keys that are looked up in that bundle.
     */
    private static final String LOADING_KEY = "loading";
    private static final String VALUE_NOT_AVAILABLE_KEY = "valueNotAvailable";

    /**
     * Keys of the dictionary that toMapValue produces.
     */
    public static final String NAME_KEY = "name";
    public static final String TYPE_KEY = "type";
    public static final String VALUE_KEY = "value";
    public static final String PARSE_ID_KEY = "parseId";
    public static final String LEX_INDEX_KEY = "index";
    public static final String LINE_NUMBER_KEY = "line";
    public static final String PLACEHOLDER_VALUE = "placeholderValue";

    private final Id name;
    private final Type<?> type;
    private final Value<?> value;
    private final Id parseId;
    private final int lexicalIndex;
    private final int lineNumber;
    private final boolean isWithLike;
    private final boolean isAsync;

    public LocalVariableInfo(final Id name, final Type<?> type, final Value<?> value, final Id parseId, final int lexicalIndex, final int lineNumber, final boolean isWithLike, final boolean isAsync) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.parseId = parseId;
        this.lexicalIndex = lexicalIndex;
        this.lineNumber = lineNumber;
        this.isWithLike = isWithLike;
        this.isAsync = isAsync;
    }

    public ImmutableDictionary toMapValue(final boolean excludeLargeStoreValue, final Locale locale) {
        // The Id's original key is what goes into the dictionary, not the Id itself.
        String nameWithoutDomain = this.name.getOriginalKey();

        return FluentImmutableDictionary.create()
                .put(NAME_KEY, Type.STRING.valueOf(nameWithoutDomain))
                .put(TYPE_KEY, Type.TYPE.valueOf(this.type))
                .put(VALUE_KEY, getValueToStore(excludeLargeStoreValue))
                .put(PARSE_ID_KEY, Type.ID_REFERENCE.valueOf(this.parseId))
                .put(LEX_INDEX_KEY, Type.INTEGER.valueOf(Integer.valueOf(this.lexicalIndex)))
                .put(LINE_NUMBER_KEY, Type.INTEGER.valueOf(Integer.valueOf(this.lineNumber)))
                .put(PLACEHOLDER_VALUE, getPlaceholderValue(excludeLargeStoreValue, locale))
                .toImmutableDictionary();
    }

    private Value<?> getValueToStore(final boolean excludeLargeStoreValue) {
        // Async variables never store their value, even when exclusion is off.
        if(excludeLargeStoreValue || isAsync) {
            return Type.NULL.nullValue();
        }
        // Values that do not allow serialization are replaced by their toString text, so the
        // dictionary always holds something storable.
        return this.value.allowsSerialization() ? this.value : Type.STRING.valueOf(this.value.toString());
    }

    private Value<?> getPlaceholderValue(boolean excludeLargeStoreValue, final Locale locale) {
        // Async is checked first, so when both flags are set the placeholder is "loading" rather
        // than "value not available".
        if(isAsync) {
            // ResourceBundle.getBundle throws MissingResourceException if no bundle or key exists
            // for this base name.
            ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale);
            return Type.STRING.valueOf(resourceBundle.getString(LOADING_KEY));
        } else if (excludeLargeStoreValue) {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(CLASS_NAME, locale);
            return Type.STRING.valueOf(resourceBundle.getString(VALUE_NOT_AVAILABLE_KEY));
        }
        return Type.NULL.nullValue();
    }

    public Id getName() {
        return this.name;
    }

    public Type<?> getType() {
        return this.type;
    }

    public Value<?> getValue() {
        return this.value;
    }

    public Id getParseId() {
        return this.parseId;
    }

    public int getLexicalIndex() {
        return this.lexicalIndex;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public boolean isWithLike() {
        return this.isWithLike;
    }

    /**
     * Orders entries by ascending lexical index; for indexes 5 and 12 it returns -7, so the first
     * entry sorts first.
     */
    static int sortByLexicalIndex(final LocalVariableInfo lhs, final LocalVariableInfo rhs) {
        return lhs.lexicalIndex - rhs.lexicalIndex;
    }
}
