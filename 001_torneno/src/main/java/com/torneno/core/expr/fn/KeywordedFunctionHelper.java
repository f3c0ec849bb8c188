package com.torneno.core.expr.fn;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.FluentImmutableDictionary;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class intended to help Keyword enabled functions.  Given a builder describing a set of parameters,
 * it validates and constructs KeywordParamMaps from an array of positional arguments or throws useful Exceptions
 * describing specifically why invocation was not valid.
 *
 * When built, this class sets the function's keywords from the described parameters.
 */
public final class KeywordedFunctionHelper {

    /**
     * Parameters in declaration order. Each index is that parameter's position in the positional
     * argument array.
     */
    private final List<KeywordedParam> params;
    private static final Logger LOG = LoggerFactory.getLogger(KeywordedFunctionHelper.class);

    private KeywordedFunctionHelper(List<KeywordedParam> params) {
        this.params = params;
    }

    public static KeywordedFunctionBuilder builder() {
        return new KeywordedFunctionBuilder();
    }

    /**
     * Required parameters are checked first, so a missing or null required value throws before any
     * optional value is read. Each failure is logged at error before it is thrown.
     */
    public KeywordedParamMap toKeywordedMap(Value<?>[] paramArray) throws KeywordedParameterException {
        KeywordedParamMap builder = new KeywordedParamMap();
        //validate required parameters
        for (KeywordedParam param : params.stream().filter(KeywordedParam::isRequired).collect(Collectors.<KeywordedParam>toList())) {
            // A required parameter is missing when fewer arguments were passed than its index
            // needs. For example, index 2 with two arguments fails.
            if (param.getIndex() >= paramArray.length) {
                KeywordedParameterException requiredException = KeywordedParameterException.requiredException(param.getKey());
                LOG.error(requiredException.getMessage(), requiredException);
                throw requiredException;
            }
            Value<?> value = paramArray[param.getIndex()];
            // A null array slot and a null Value count the same. A nullable required parameter
            // accepts either and stores the slot as it is.
            if (!param.isNullable() && (value == null || value.isNull())) {
                KeywordedParameterException nullException = KeywordedParameterException.nullException(param.getKey());
                LOG.error(nullException.getMessage(), nullException);
                throw nullException;
            }
            builder.put(param.getKey(), value);
        }
        //put optional parameters
        params.stream().filter(param -> !param.isRequired).forEach(param -> {
            // Optional parameters missing from the positional arguments are set to null
            if (param.getIndex() >= paramArray.length) {
                builder.put(param.getKey(), Type.NULL.nullValue());
            } else {
                // A present optional value is stored unchanged, even when it is null.
                builder.put(param.getKey(), paramArray[param.getIndex()]);
            }
        });
        return builder;
    }

    public static final class KeywordedFunctionBuilder {

        private List<KeywordedParam> params;
        /**
         * Indices follow the order of builder calls. optional("a").requiredNotNull("b") gives a
         * index 0 and b index 1, so call order fixes the positional layout.
         */
        private int nextIndex = 0;

        private KeywordedFunctionBuilder() {
            this.params = new ArrayList<>();
        }

        public KeywordedFunctionBuilder optional(String key) {
            params.add(new KeywordedParam(key, false, false, nextIndex++));
            return this;
        }

        public KeywordedFunctionBuilder requiredNullable(String key) {
            params.add(new KeywordedParam(key, true, true, nextIndex++));
            return this;
        }

        public KeywordedFunctionBuilder requiredNotNull(String key) {
            params.add(new KeywordedParam(key, true, false, nextIndex++));
            return this;
        }

        public KeywordedFunctionHelper build(Function function) {
            KeywordedFunctionHelper helper = new KeywordedFunctionHelper(params);
            // Keywords are set on the function in index order, so each keyword's position matches
            // its positional index.
            function.setKeywords(params.stream().map(KeywordedParam::getKey).toArray(String[]::new));
            return helper;
        }
    }

    public static final class KeywordedParamMap {
        private final FluentImmutableDictionary map;

        private KeywordedParamMap() {
            map = FluentImmutableDictionary.create();
        }

        private void put(String key, Value<?> value) {
            map.put(key, value);
        }

        /**
         * Returns an instance of <class T> as the value passed in for a given key
         * @param key
         * @param <T>
         * @return
         * @throws KeywordedParameterException
         */
        public <T> T get(String key) throws KeywordedParameterException {
            Value<?> rawTypedValue = map.get(key);
            // A missing entry and a null Value both give null. Otherwise the runtime object is
            // returned through an unchecked cast, so a wrong T fails only where the caller uses
            // the result.
            Object rawValue = (null == rawTypedValue || rawTypedValue.isNull()) ? null : rawTypedValue.getRuntimeValue().getValue();

            return (T) rawValue;
        }

        /**
         * Returns a value of <class T> as the value passed in for a given key. If the value specified is null,
         * then this will not throw an exception
         *
         * @param key
         * @param <T>
         * @return
         * @throws KeywordedParameterException
         */
        public <T> Value<T> getValue(String key) throws KeywordedParameterException {
            Value<?> rawValue = map.get(key);
            // When the map gives no entry, a NULL-typed null value is returned instead, so callers
            // can call isNull() without a null check.
            return null == rawValue ? Type.NULL.nullValue() : (Value<T>) rawValue;
        }

        /**
         * Returns a String object for the given key.
         *
         * @param key
         * @return
         */
        public String getString(String key) throws KeywordedParameterException {
            Value<String> value = getValue(key);
            // A null value gives Type.STRING.nullOf() rather than Java null. Use getStringOrNull
            // to tell the two apart.
            return value.isNull() ? Type.STRING.nullOf() : value.toString();
        }

        public String getStringOrNull(String key) throws KeywordedParameterException {
            Value<String> value = getValue(key);
            return value.isNull() ? null : value.toString();
        }

        /**
         * Returns a integer for the given key.
         *
         * @param key
         * @return
         */
        public Integer getInt(String key) throws KeywordedParameterException {
            Value<Integer> value = getValue(key);
            // A null value gives Java null, so unboxing the result without a check can throw.
            return value.isNull() ? null : value.getRuntimeValue().intValue();
        }

        /**
         * Returns an integer for the given key. The value is the result of a storage cast. This should be used
         * when the function passing in the integer has declared a storage type and performs a storage cast so the
         * keyword function is holding the storage type rather than a reference to the original record type.
         */
        public Integer getIntCastStorage(String key, Session context) throws KeywordedParameterException {
            Value value = getValue(key);
            // A null value returns null without any cast. Otherwise the value is converted from
            // its declared storage type.
            return value.isNull() ? null : Type.INTEGER.castStorage(value, context);
        }

        /**
         * Returns a list of integers for the given key. The value is the result of a storage cast. This should be used
         * when the function passing in the integer list has declared a list storage type and performs a storage cast
         * so the keyword function is holding the storage type rather than a reference to the original record type.
         */
        public Integer[] getListOfIntCastStorage(String key, Session context) throws KeywordedParameterException {
            Value values = getValue(key);
            return values.isNull() ? null : Type.LIST_OF_INTEGER.castStorage(values, context);
        }

        /**
         * Returns a list of strings for the given key. The value is the result of a storage cast. This should be used
         * when the function passing in the list of string has declared a list storage type and performs a storage cast
         * so the keyword function is holding the storage type rather than a reference to the original record type.
         */
        public String[] getListOfStringCastStorage(String key, Session context) throws KeywordedParameterException {
            Value values = getValue(key);
            return values.isNull() ? null : Type.LIST_OF_STRING.castStorage(values, context);
        }

        /**
         * Returns a Long for the given key
         *
         * @param key
         * @return
         * @throws KeywordedParameterException
         */
        public Long getLong(String key) throws KeywordedParameterException {
            Value<Integer> value = getValue(key);
            return value.isNull() ? null : value.getRuntimeValue().longValue();
        }

        /**
         * Returns a Double for the given key
         *
         * @param key
         * @return
         * @throws KeywordedParameterException
         */
        public Double getDouble(String key) throws KeywordedParameterException {
            Value<Integer> value = getValue(key);
            return value.isNull() ? null : value.getRuntimeValue().doubleValue();
        }

        /**
         * Returns a boolean for the given key
         *
         * @param key
         * @return
         * @throws KeywordedParameterException
         */
        public Boolean getBoolean(String key) throws KeywordedParameterException {
            Value<Integer> value = getValue(key);
            return value.isNull() ? null : value.getRuntimeValue().booleanValue();
        }

        /**
         * Returns a boolean for a given key. If the key value is null, then the given
         * default is returned.
         *
         * @param key
         * @param defaultValueIfNull value to use in the event of a null value
         * @return
         * @throws KeywordedParameterException
         */
        public Boolean getBoolean(String key, Boolean defaultValueIfNull) throws KeywordedParameterException {
            Value<Integer> value = getValue(key);
            // defaultValueIfNull is unboxed only when the stored value is null.
            return value.isNull() ? defaultValueIfNull.booleanValue() : value.getRuntimeValue().booleanValue();
        }
    }

    /**
     * Describes one parameter. Nullability is checked only for required parameters; the builder
     * always marks optional ones as not nullable.
     */
    static final class KeywordedParam {
        private final String key;
        private final boolean isRequired;
        private final boolean isNullable;
        private final int index;

        private KeywordedParam(String key, boolean isRequired, boolean isNullable, int index) {
            this.key = key;
            this.isRequired = isRequired;
            this.isNullable = isNullable;
            this.index = index;
        }

        String getKey() {
            return key;
        }

        boolean isRequired() {
            return isRequired;
        }

        boolean isNullable() {
            return isNullable;
        }

        int getIndex() {
            return index;
        }
    }

    /**
     * Thrown when a required keyword is missing or null. The message names the keyword.
     */
    public static final class KeywordedParameterException extends ScriptException {

        private KeywordedParameterException(String message) {
            super(message);
        }

        private static KeywordedParameterException requiredException(String keyword) {
            return new KeywordedParameterException("Function requires a value present for keyword '" + keyword + "'");
        }

        private static KeywordedParameterException nullException(String keyword) {
            return new KeywordedParameterException("Function requires a non-null value for keyword '" + keyword + "'");
        }
    }

}
