/*
 * Stores localized strings and converts them to and from parameters, hash bytes and JSON, and
 * applies indexed updates. A value whose encoded form does not start with LANGUAGE_DELIMITER is
 * treated as locale-insensitive and written as a plain JSON string. Any other value becomes an
 * array of locale/text objects. fromJson accepts both forms and keeps a text with an unrecognized
 * locale under DEFAULT_LOCALE_STRING. doUpdate changes only the text for the session locale and
 * builds a new LocaleString rather than mutating its input. The array form is handled by
 * StorageLocaleStringArray, which shares EMPTY_ARRAY.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.i18n.LocaleRepository;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.Set;

/**
 * This class defines the storage for localized strings.
 */
public final class StorageLocaleString extends StorageAtom<LocaleString> {
    private static final long serialVersionUID = 1L;

    private static final StorageLocaleString INSTANCE = new StorageLocaleString();

    /**
     * Shared zero-length array returned by newArray(0) and by StorageLocaleStringArray.getDefault,
     * so empty arrays are not allocated again and again.
     */
    static final LocaleString[] EMPTY_ARRAY = new LocaleString[0];
    /**
     * Each non-null value counts as 1 whatever the number of locales it holds; null counts as 0.
     */
    private static final int MEMORY_WEIGHT = 1;

    /**
     * toJson emits the array form only when an encoded string starts with this character.
     */
    private static final char LANGUAGE_DELIMITER = '\u001e';
    private static final char DEFAULT_LOCALE = '\u001d'; // ASCII group separator
    /**
     * Key under which fromJson stores the text whose locale LocaleRepository did not recognize,
     * when recognized locales are present too.
     */
    private static final String DEFAULT_LOCALE_STRING = String.valueOf(DEFAULT_LOCALE);

    private StorageLocaleString() {
    }

    public static StorageLocaleString getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageLocaleStringArray getArrayStorage() {
        return StorageLocaleStringArray.getInstance();
    }

    @Override
    public Class getStorageClass() {
        return LocaleString.class;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof LocaleString;
    }

    @Override
    public LocaleString[] newArray(int size) {
        return (size != 0) ? new LocaleString[size] : EMPTY_ARRAY;
    }

    @Override
    public long getMemoryWeight(LocaleString storageValue) {
        return (storageValue == null) ? 0 : MEMORY_WEIGHT;
    }

    @Override
    public LocaleString storageValueOf(Type expectedType, Object value) {
        // null stays null, an existing LocaleString is passed through uncopied, and a plain String
        // is wrapped. Any other type fails through storageValueOf.
        if (value == null) {
            return null;
        } else if (isInstance(value)) {
            return (LocaleString) value;
        } else if (value instanceof String) {
            return new LocaleString((String) value);
        } else {
            throw storageValueOfError(expectedType, value);
        }
    }

    @Override
    public LocaleString getNull() {
        // A new empty instance is built on each call, so callers that mutate it never share state.
        return new LocaleString("");
    }

    @Override
    public boolean isNull(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof LocaleString) {
            // A LocaleString that reports itself null or empty counts as null. Objects of any
            // other type are never null.
            return ((LocaleString) value).isNullOrEmpty();
        } else {
            return false;
        }
    }

    @Override
    public LocaleString toTypedValueStorage(final Type<LocaleString> expectedType, final Object storageValue) {
        // Plain cast with no conversion; a non-LocaleString input raises ClassCastException.
        return (LocaleString)storageValue;
    }

    @Override
    public LocaleString fromTypedValueStorage(final Type<LocaleString> expectedType, final Object typedValueStorage) {
        // A bare String coming from typed-value storage is wrapped into a locale-insensitive
        // LocaleString.
        if (typedValueStorage instanceof String)  {
            return new LocaleString((String)typedValueStorage);
        }
        else {
            return (LocaleString)typedValueStorage;
        }
    }

    /**
     * Returns the {@link LocaleString} itself as the parameter value.
     */
    @Override
    public Object asParameter(final Type expectedType, final Object storageValue) {
        if (storageValue == null)  {
            return null;
        }
        else if (storageValue instanceof LocaleString ) {
            return  storageValue;
        }
        else {
            throw new IllegalArgumentException("Cannot convert to parameter type: " + storageValue.getClass());
        }
    }

    @Override
    public Object asParameterTuple(Type expectedType, Object storageValue) {
        final Long typeId = expectedType.getTypeId();
        // A missing type id is sent as Integer.MIN_VALUE. A long id is truncated to int by
        // intValue.
        final int intTypeId = (typeId != null) ? typeId.intValue() : Integer.MIN_VALUE;
        // A null value with a known type id is sent as an empty string, e.g. type id 42 gives {"",
        // 42}. With no type id, the pair becomes {null, Integer.MIN_VALUE}.
        if (storageValue == null && typeId != null) {
            return new Object[] {"", intTypeId};
        }
        return new Object[] {asParameter(expectedType, storageValue), intTypeId};
    }

    @Override
    public LocaleString deepCopyOf(final LocaleString object) {
        return (object != null) ? object.clone() : null;
    }

    @Override
    public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<LocaleString> type,
            LocaleString value) {
        // The value must be non-null. It writes the locale count, then for each locale its hash
        // code and its text, in the iteration order of getLocales.
        Set<Locale> localeSet = value.getLocales();
        outputStream.writeInt(localeSet.size());
        for (Locale locale : localeSet) {
            outputStream.writeInt(locale.hashCode());
            outputStream.writeString(value.get(locale));
        }
    }

    @Override
    public void toJson(JsonContext jsonContext, Writer writer, LocaleString value, Type type) throws IOException {
        if (value == null) {
            writer.write("null");
            return;
        }

        // A null encoded form is written as JSON null, just like a null value.
        String encodedString = value.toEncodedString();
        if (encodedString == null) {
            writer.write("null");
        } else if (encodedString.length() == 0 || encodedString.charAt(0) != LANGUAGE_DELIMITER) {
            // not locale-sensitive: write as a plain JSON string
            StorageString.toJsonWriter(writer, value.toEncodedString());
        } else {
            // generate a full array
            writer.write('[');
            // Tracks whether an element has been written, so commas go only between elements.
            boolean output = false;

            // Key names come from the context's JsonConstants, so the output matches what fromJson
            // expects from a reader that uses the same constants. For example, two locales give
            // [{localeKey:"en",textKey:"Hi"},{localeKey:"fr",textKey:"Salut"}].
            JsonConstants jsonConstants = jsonContext.getJsonConstants();
            String localeKey = jsonConstants.getLocaleKey();
            String textKey = jsonConstants.getTextKey();

            for (Locale locale : value.getLocales()) {
                if (output) {
                    writer.write(',');
                }

                writer.write('{');
                StorageString.toJsonWriter(writer, localeKey);
                writer.write(':');
                StorageString.toJsonWriter(writer, locale.toString());
                writer.write(',');
                StorageString.toJsonWriter(writer, textKey);
                writer.write(':');

                String textInLocale = value.get(locale);
                // A locale with no text is written as JSON null, not omitted.
                if (textInLocale == null) {
                    writer.write("null");
                } else {
                    StorageString.toJsonWriter(writer, textInLocale);
                }

                writer.write('}');
                output = true;
            }
            writer.write(']');
        }
    }

    @Override
    public LocaleString fromJson(Type type, JsonReader reader) throws IOException {
        Object token = reader.next();
        if (token == null || JsonReader.NULL.equals(token)) {
            return null;
        }
        if (token instanceof String) {
            // Just convert the string value into a LocaleString
            return new LocaleString((String) token);
        }

        // Apart from null or a string, only an array opening is accepted.
        if (!JsonReader.OPEN_BRACKET.equals(token)) {
            throw JsonRuntimeException.receivedButExpected(token, JsonReader.NULL, "String", JsonReader.OPEN_BRACKET);
        }

        LocaleString result = new LocaleString();
        JsonConstants jsonConstants = reader.getJsonConstants();
        String localeKey = jsonConstants.getLocaleKey();
        String textKey = jsonConstants.getTextKey();
        String defaultString = null;
        // Counts entries whose locale was recognized. With none, a lone unrecognized entry yields
        // a plain, locale-insensitive string.
        int realsLoaded = 0;

        do {
            token = reader.next();
            // Reached on the first pass for an empty array, which gives an empty LocaleString.
            if (JsonReader.CLOSE_BRACKET.equals(token)) {
                return result;
            }

            if (!JsonReader.OPEN_BRACE.equals(token)) {
                throw JsonRuntimeException.receivedButExpected(token, JsonReader.CLOSE_BRACKET, JsonReader.OPEN_BRACE);
            }

            // Each object must list the locale key first and the text key second. Any other order
            // or extra field makes expectString or expectKeyword fail.
            reader.expectString(localeKey);
            reader.expectKeyword(JsonReader.COLON);
            String locale = reader.nextString();
            reader.expectKeyword(JsonReader.COMMA);
            reader.expectString(textKey);
            reader.expectKeyword(JsonReader.COLON);
            String text = reader.nextString();
            reader.expectKeyword(JsonReader.CLOSE_BRACE);

            Locale localeObject = LocaleRepository.getLocale(locale);
            if (localeObject != null) {
                result.put(localeObject, text);
                ++realsLoaded;
            } else {
                // If several entries have unrecognized locales, the last one's text is kept.
                defaultString = text;
            }

            token = reader.next();
        } while (JsonReader.COMMA.equals(token));

        if (!JsonReader.CLOSE_BRACKET.equals(token)) {
            throw JsonRuntimeException.receivedButExpected(token, JsonReader.CLOSE_BRACKET);
        }

        if (defaultString != null) {
            if (realsLoaded == 0) {
                // only an unrecognized locale was given: treat as a locale-insensitive string
                return new LocaleString(defaultString);
            } else {
                // For example, [{en:"Hi"},{xx:"Yo"}], where xx is unrecognized, gives en="Hi" plus
                // "Yo" under DEFAULT_LOCALE_STRING.
                result.put(DEFAULT_LOCALE_STRING, defaultString);
            }
        }
        return result;
    }

    @Override
    protected int computeStructuralHashOfValue(final Object value) {
        return ((LocaleString) value).structuralHashCode();
    }

    @Override
    protected Value doUpdate(Value<LocaleString> value, Value[] idx, Value assignValue, UpdateMode updateMode,
            Session session)
            throws InvalidTypeException {
        // With no index, the whole value is replaced by assignValue, which is returned as given.
        if (idx.length == 0) {
            return assignValue;
        } else {
            LocaleString localeString = value.getValue();
            boolean sensitive = localeString.isSensitiveToLocale();
            Locale sessionLocale = session.getLocale();
            // The session-locale text is updated through STRING storage, so index handling and
            // coercion follow string rules.
            final String string = localeString.get(sessionLocale);
            final Value<String> updatedString = Type.STRING.getStorage().doUpdate(Type.STRING.valueOf(string), idx, assignValue, updateMode, session);
            // A locale-insensitive value becomes a new LocaleString that holds only the updated
            // text.
            if (!sensitive) {
                //The update may have coerced the value, we will return that value.
                final LocaleString copy = new LocaleString();
                copy.put(updatedString.getValue());
                return Type.LOCALE_STRING.valueOf(copy);
            }
            String defaultString = localeString.get(DEFAULT_LOCALE_STRING);
            // The original value is left untouched; all edits go to this copy.
            final LocaleString copy = copy(localeString);
            if (defaultString != null) {
                // copy only transfers entries returned by getLocales, so the default-locale text
                // is put back here when present.
                copy.put(DEFAULT_LOCALE_STRING, localeString.get(DEFAULT_LOCALE_STRING));
            }
            // Only the session locale's text changes; every other locale keeps its text.
            copy.put(sessionLocale, updatedString.getValue());
            return Type.LOCALE_STRING.valueOf(copy);
        }
    }

    /**
     * Builds a new LocaleString with each locale's text copied over; the strings themselves are
     * shared.
     */
    private LocaleString copy(final LocaleString sourceLocaleString) {
        final Set<Locale> locales = sourceLocaleString.getLocales();
        final LocaleString copy = new LocaleString();
        for (Locale locale : locales) {
            copy.put(locale, sourceLocaleString.get(locale));
        }
        return copy;
    }

}
