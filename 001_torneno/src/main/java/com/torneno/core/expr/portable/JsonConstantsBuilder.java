/*
 * Collects the key names used when values are written as JSON objects, such as the type and value
 * keys of a variant, the parts of complex numbers, fractions, ranges, locale strings, record maps
 * and zoned dates and timestamps, plus one boolean option. Each field starts from a private
 * default constant. Each setter overwrites one field and returns the builder, so calls chain. The
 * package-private getters expose the values only inside this package. A JsonConstants is made by
 * passing a builder to its constructor, as JsonContextBuilder does with a default instance.
 */
package com.torneno.core.expr.portable;

/**
 * Builder for {@link JsonConstants}.
 */
public final class JsonConstantsBuilder {

  /**
   * Defaults that every new builder starts from, so changing one changes the keys of every context
   * built from default constants. Two pairs share a name: INTEGER_KEY_VALUE_KEY and
   * STRING_KEY_VALUE_KEY are both "id", and the two time-zone keys are both "tz".
   */
  private static final String KIPC = "kipc";
  private static final String VARIANT_TYPE_KEY = "#t";
  private static final String VARIANT_VALUE_KEY = "#v";
  private static final String VARIANT_LOCAL_OBJECT_VALUE_KEY = "value";
  private static final String INTEGER_KEY_VALUE_KEY = "id";
  private static final String COMPLEX_REAL_KEY = "r";
  private static final String COMPLEX_IMAGINARY_KEY = "i";
  private static final String DATE_WITH_TZ_DATE_KEY = "date";
  private static final String DATE_WITH_TZ_TZ_KEY = "tz";
  private static final String FRACTION_NUMERATOR_KEY = "n";
  private static final String FRACTION_DENOMINATOR_KEY = "d";
  private static final String LOCALE_STRING_LOCALE_KEY = "locale";
  private static final String LOCALE_STRING_TEXT_KEY = "text";
  private static final String RANGE_START_KEY = "start";
  private static final String RANGE_FINISH_KEY = "finish";
  private static final String RANGE_STRIDE_KEY = "stride";
  private static final String RECORD_MAP_VISIBLE_KEY = "#visible";
  private static final String RECORD_MAP_HIDDEN_KEY = "#hidden";
  private static final String STRING_KEY_VALUE_KEY = "id";
  private static final String TIMESTAMP_WITH_TZ_TS_KEY = "ts";
  private static final String TIMESTAMP_WITH_TZ_TZ_KEY = "tz";
  private static final String TYPE_VALUE = "uuid";
  /**
   * The only non-string default; false unless setShortCircuitedJsonMapIsDictionary(true) is called
   * on a builder.
   */
  private static final boolean SHORTCIRCUITED_JSON_MAP_IS_DICTIONARY = false;
  /**
   * Per-builder values, one per setter. No setter checks for null, empty strings or a clash with
   * another key, so two settings can be given the same name, just as the "id" and "tz" defaults
   * are.
   */
  private String kipc = KIPC;
  private String typeKey = VARIANT_TYPE_KEY;
  private String valueKey = VARIANT_VALUE_KEY;
  private String realKey = COMPLEX_REAL_KEY;
  private String imaginaryKey = COMPLEX_IMAGINARY_KEY;
  private String dateKey = DATE_WITH_TZ_DATE_KEY;
  private String tzKey = DATE_WITH_TZ_TZ_KEY;
  private String numeratorKey = FRACTION_NUMERATOR_KEY;
  private String denominatorKey = FRACTION_DENOMINATOR_KEY;
  private String localeKey = LOCALE_STRING_LOCALE_KEY;
  private String textKey = LOCALE_STRING_TEXT_KEY;
  private String startKey = RANGE_START_KEY;
  private String finishKey = RANGE_FINISH_KEY;
  private String strideKey = RANGE_STRIDE_KEY;
  private String visibleKey = RECORD_MAP_VISIBLE_KEY;
  private String hiddenKey = RECORD_MAP_HIDDEN_KEY;
  private String timestampWithTzTsKey = TIMESTAMP_WITH_TZ_TS_KEY;
  private String timestampWithTzTzKey = TIMESTAMP_WITH_TZ_TZ_KEY;
  private String integerValueKey = INTEGER_KEY_VALUE_KEY;
  private String valueLocalObjectKey = VARIANT_LOCAL_OBJECT_VALUE_KEY;
  private String stringKeyValueKey = STRING_KEY_VALUE_KEY;
  private String typeValueKey = TYPE_VALUE;
  private boolean shortCircuitedJsonMapIsDictionary = SHORTCIRCUITED_JSON_MAP_IS_DICTIONARY;

  /**
   * Package-private like every getter here, so code outside this package can configure a builder
   * but cannot read the values back.
   */
  String getKipc() {
    return kipc;
  }

  /**
   * Returns this builder so that settings chain, for example new
   * JsonConstantsBuilder().setKipc(a).setTypeKey(b).
   */
  public JsonConstantsBuilder setKipc(String kipc) {
    this.kipc = kipc;
    return this;
  }

  String getTypeKey() {
    return typeKey;
  }

  public JsonConstantsBuilder setTypeKey(String typeKey) {
    this.typeKey = typeKey;
    return this;
  }

  String getValueKey() {
    return valueKey;
  }

  public JsonConstantsBuilder setValueKey(String valueKey) {
    this.valueKey = valueKey;
    return this;
  }

  /**
   * Kept apart from getValueKey: the defaults differ, "value" here against "#v" there, and setting
   * one leaves the other unchanged.
   */
  String getValueLocalObjectKey() {
    return valueLocalObjectKey;
  }

  public JsonConstantsBuilder setValueLocalObjectKey(String valueLocalObjectKey) {
    this.valueLocalObjectKey = valueLocalObjectKey;
    return this;
  }

  /**
   * Shares its default "id" with getStringKeyValueKey but is stored in its own field, so
   * overriding one does not rename the other.
   */
  String getIntegerValueKey() {
    return integerValueKey;
  }

  public JsonConstantsBuilder setIntegerValueKey(String integerValueKey) {
    this.integerValueKey = integerValueKey;
    return this;
  }

  String getRealKey() {
    return realKey;
  }

  public JsonConstantsBuilder setRealKey(String realKey) {
    this.realKey = realKey;
    return this;
  }

  String getImaginaryKey() {
    return imaginaryKey;
  }

  public JsonConstantsBuilder setImaginaryKey(String imaginaryKey) {
    this.imaginaryKey = imaginaryKey;
    return this;
  }

  String getDateKey() {
    return dateKey;
  }

  public JsonConstantsBuilder setDateKey(String dateKey) {
    this.dateKey = dateKey;
    return this;
  }

  /**
   * Defaults to "tz", the same name as getTimestampWithTzTzKey, yet each is set on its own;
   * changing only one makes the date and timestamp forms use different zone keys.
   */
  String getTzKey() {
    return tzKey;
  }

  public JsonConstantsBuilder setTzKey(String tzKey) {
    this.tzKey = tzKey;
    return this;
  }

  String getNumeratorKey() {
    return numeratorKey;
  }

  public JsonConstantsBuilder setNumeratorKey(String numeratorKey) {
    this.numeratorKey = numeratorKey;
    return this;
  }

  String getDenominatorKey() {
    return denominatorKey;
  }

  public JsonConstantsBuilder setDenominatorKey(String denominatorKey) {
    this.denominatorKey = denominatorKey;
    return this;
  }

  String getLocaleKey() {
    return localeKey;
  }

  public JsonConstantsBuilder setLocaleKey(String localeKey) {
    this.localeKey = localeKey;
    return this;
  }

  String getTextKey() {
    return textKey;
  }

  public JsonConstantsBuilder setTextKey(String textKey) {
    this.textKey = textKey;
    return this;
  }

  String getStartKey() {
    return startKey;
  }

  public JsonConstantsBuilder setStartKey(String startKey) {
    this.startKey = startKey;
    return this;
  }

  String getFinishKey() {
    return finishKey;
  }

  public JsonConstantsBuilder setFinishKey(String finishKey) {
    this.finishKey = finishKey;
    return this;
  }

  String getStrideKey() {
    return strideKey;
  }

  public JsonConstantsBuilder setStrideKey(String strideKey) {
    this.strideKey = strideKey;
    return this;
  }

  String getVisibleKey() {
    return visibleKey;
  }

  public JsonConstantsBuilder setVisibleKey(String visibleKey) {
    this.visibleKey = visibleKey;
    return this;
  }

  String getHiddenKey() {
    return hiddenKey;
  }

  public JsonConstantsBuilder setHiddenKey(String hiddenKey) {
    this.hiddenKey = hiddenKey;
    return this;
  }

  /**
   * Stored apart from integerValueKey even though both default to "id"; set both if integer and
   * string keys should stay alike.
   */
  String getStringKeyValueKey() {
    return stringKeyValueKey;
  }

  public JsonConstantsBuilder setStringKeyValueKey(String stringKeyValueKey) {
    this.stringKeyValueKey = stringKeyValueKey;
    return this;
  }

  String getTimestampWithTzTsKey() {
    return timestampWithTzTsKey;
  }

  public JsonConstantsBuilder setTimestampWithTzTsKey(String timestampWithTzTsKey) {
    this.timestampWithTzTsKey = timestampWithTzTsKey;
    return this;
  }

  /**
   * Separate from getTzKey, though both start as "tz".
   */
  String getTimestampWithTzTzKey() {
    return timestampWithTzTzKey;
  }

  public JsonConstantsBuilder setTimestampWithTzTzKey(String timestampWithTzTzKey) {
    this.timestampWithTzTzKey = timestampWithTzTzKey;
    return this;
  }

  String getTypeValueKey() {
    return typeValueKey;
  }

  public JsonConstantsBuilder setTypeValueKey(String typeValueKey) {
    this.typeValueKey = typeValueKey;
    return this;
  }

  /**
   * Read with an is-prefix because it is the only boolean setting; false unless changed.
   */
  boolean isShortCircuitedJsonMapIsDictionary() {
    return shortCircuitedJsonMapIsDictionary;
  }

  public JsonConstantsBuilder setShortCircuitedJsonMapIsDictionary(
      boolean shortCircuitedJsonMapIsDictionary) {
    this.shortCircuitedJsonMapIsDictionary = shortCircuitedJsonMapIsDictionary;
    return this;
  }

}
