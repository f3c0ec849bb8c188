/*
 * Holds a set of JSON key names copied from a JsonConstantsBuilder and checked in the constructor.
 * The constructor reads each key from the builder and rejects null or blank keys. It also rejects
 * equal keys within related groups: type and value, real and imaginary, date and tz, numerator and
 * denominator, locale and text, start, finish and stride, visible and hidden, the two timestamp
 * keys, and typeKey against the string-key-value and type-value keys. After construction the
 * object only exposes the stored keys and one boolean through getters.
 */
package com.torneno.core.expr.portable;

public final class JsonConstants {
    /**
     * These JSON literal spellings and two fixed root keys are shared by all instances and do not
     * depend on the builder.
     */
    public static final String NULL = "null";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String ROOT_VARIANT_VALUE_KEY = "#v";
    public static final String ROOT_VARIANT_LOCAL_OBJECT_VALUE_KEY = "value";
    /**
     * All key fields are final and set only in the constructor, so an instance's keys never change
     * after it is built.
     */
    private final String kipc;
    private final String typeKey;
    private final String realKey;
    private final String imaginaryKey;
    private final String dateKey;
    private final String tzKey;
    private final String numeratorKey;
    private final String denominatorKey;
    private final String localeKey;
    private final String textKey;
    private final String startKey;
    private final String finishKey;
    private final String strideKey;
    private final String visibleKey;
    private final String hiddenKey;
    private final String timestampWithTzTsKey;
    private final String timestampWithTzTzKey;
    private final String valueKey;
    private final String integerValueKey;
    private final String valueLocalObjectKey;
    private final String stringKeyValueKey;
    private final String typeValueKey;
    private final boolean shortCircuitedJsonMapIsDictionary;

    /**
     * Returns its argument so it can be used inline in assignments. It throws
     * IllegalArgumentException for null or for a string that is empty after trim: "  " trims to
     * length 0 and is rejected, while " x " passes and is stored untrimmed.
     */
    private static String validate(String entity) {
        if (entity == null) {
            throw new IllegalArgumentException("Invalid JsonConstant: entity cannot be null");
        }
        if (entity.trim().length() == 0) {
            throw new IllegalArgumentException("Invalid JsonConstant: entity cannot be empty or all spaces");
        }
        return entity;
    }

    /**
     * Both keys are checked for null and blank first, so equals below is never called on null.
     * Equal strings are then rejected, for example "t" and "t"; the comparison is exact and
     * case-sensitive, so "t" and "T" pass.
     */
    private static void validate(String type, String value) {
        validate(type);
        validate(value);
        if(type.equals(value)) {
            throw new IllegalArgumentException("Invalid JsonConstant: validate.value and validate.type cannot be equal");
        }
    }

    /**
     * Null and blank checks run on all three keys before any comparison. Each of the three pairs
     * must then differ, which amounts to requiring three distinct strings.
     */
    private static void validate(String start, String finish, String stride) {
        validate(start);
        validate(finish);
        validate(stride);

        if(start.equals(finish)) {
            throw new IllegalArgumentException("Invalid JsonConstant: validate.start and validate.finish cannot be equal");
        }

        if(start.equals(stride)) {
            throw new IllegalArgumentException("Invalid JsonConstant: validate.start and validate.stride cannot be equal");
        }

        if(finish.equals(stride)) {
            throw new IllegalArgumentException("Invalid JsonConstant: validate.finish and validate.stride cannot be equal");
        }
    }

    /**
     * Each pair check runs only after both of its fields are assigned, and any failed check aborts
     * construction, so no instance exists. Distinctness is checked only between keys passed
     * together, so a key may repeat across groups, such as realKey equal to dateKey.
     */
    public JsonConstants(JsonConstantsBuilder jsonConstantsBuilder) {
        this.kipc = validate(jsonConstantsBuilder.getKipc());
        this.typeKey = validate(jsonConstantsBuilder.getTypeKey());
        this.valueKey = validate(jsonConstantsBuilder.getValueKey());
        validate(this.typeKey, this.valueKey);
        this.valueLocalObjectKey = validate(jsonConstantsBuilder.getValueLocalObjectKey());
        this.integerValueKey = validate(jsonConstantsBuilder.getIntegerValueKey());
        this.realKey = validate(jsonConstantsBuilder.getRealKey());
        this.imaginaryKey = validate(jsonConstantsBuilder.getImaginaryKey());
        validate(this.realKey, this.imaginaryKey);
        this.dateKey = validate(jsonConstantsBuilder.getDateKey());
        this.tzKey = validate(jsonConstantsBuilder.getTzKey());
        validate(this.dateKey, this.tzKey);
        this.numeratorKey = validate(jsonConstantsBuilder.getNumeratorKey());
        this.denominatorKey = validate(jsonConstantsBuilder.getDenominatorKey());
        validate(this.numeratorKey, this.denominatorKey);
        this.localeKey = validate(jsonConstantsBuilder.getLocaleKey());
        // textKey has no standalone check; the pair check on the next line is what rejects it when
        // it is null or blank.
        this.textKey = jsonConstantsBuilder.getTextKey();
        validate(this.localeKey, this.textKey);
        // These three keys, and the keys assigned after them, are likewise checked only through
        // the multi-key validate calls that follow their assignment.
        this.startKey = jsonConstantsBuilder.getStartKey();
        this.finishKey = jsonConstantsBuilder.getFinishKey();
        this.strideKey = jsonConstantsBuilder.getStrideKey();
        validate(this.startKey, this.finishKey, this.strideKey);
        this.visibleKey = jsonConstantsBuilder.getVisibleKey();
        this.hiddenKey = jsonConstantsBuilder.getHiddenKey();
        validate(this.visibleKey, this.hiddenKey);
        this.stringKeyValueKey = jsonConstantsBuilder.getStringKeyValueKey();
        // stringKeyValueKey and typeValueKey are each compared with typeKey, which is validated
        // again each time. They are not compared with each other or with valueKey.
        validate(this.typeKey, this.stringKeyValueKey);
        this.timestampWithTzTsKey = jsonConstantsBuilder.getTimestampWithTzTsKey();
        this.timestampWithTzTzKey = jsonConstantsBuilder.getTimestampWithTzTzKey();
        validate(this.timestampWithTzTsKey, this.timestampWithTzTzKey);
        this.typeValueKey = jsonConstantsBuilder.getTypeValueKey();
        validate(this.typeKey, this.typeValueKey);
        // This is the only non-string setting, and it is copied from the builder without any
        // check.
        this.shortCircuitedJsonMapIsDictionary = jsonConstantsBuilder.isShortCircuitedJsonMapIsDictionary();
    }

    public String getKipc() {
        return kipc;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public String getValueKey() {
        return valueKey;
    }

    public String getValueLocalObjectKey() {
        return valueLocalObjectKey;
    }

    public String getIntegerValueKey() {
        return integerValueKey;
    }

    public String getRealKey() {
        return realKey;
    }

    public String getImaginaryKey() {
        return imaginaryKey;
    }

    public String getDateKey() {
        return dateKey;
    }

    public String getTzKey() {
        return tzKey;
    }

    public String getNumeratorKey() {
        return numeratorKey;
    }

    public String getDenominatorKey() {
        return denominatorKey;
    }

    public String getLocaleKey() {
        return localeKey;
    }

    public String getTextKey() {
        return textKey;
    }

    public String getStartKey() {
        return startKey;
    }

    public String getFinishKey() {
        return finishKey;
    }

    public String getStrideKey() {
        return strideKey;
    }

    public String getVisibleKey() {
        return visibleKey;
    }

    public String getHiddenKey() {
        return hiddenKey;
    }

    public String getStringKeyValueKey() {
        return stringKeyValueKey;
    }

    public String getTimestampWithTzTsKey() {
        return timestampWithTzTsKey;
    }

    public String getTimestampWithTzTzKey() {
        return timestampWithTzTzKey;
    }

    public String getTypeValueKey() {
        return typeValueKey;
    }

    public boolean isShortCircuitedJsonMapIsDictionary() {
        return shortCircuitedJsonMapIsDictionary;
    }
}
