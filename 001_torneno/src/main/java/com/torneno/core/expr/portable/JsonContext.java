/*
 * Holds one immutable set of options for reading and writing values as JSON, copied field by field
 * from a JsonContextBuilder when constructed, so later edits to that builder do not reach an
 * existing context. Each public constructor makes a top-level context that builds a lower-level
 * twin with identical options. The two point at each other, and isTopLevel is the only getter that
 * tells them apart. Static ISO 8601 patterns and UTC formatters serve date and timestamp output,
 * and zone-specific formats are built per call. FLAVOR_PERSISTENT and FLAVOR_WIRE are two shared
 * presets.
 */
package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.storage.TypeJsonEnum;

import java.text.Format;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.TimeZone;

/**
 * Holds the JSON constants and the settings that control how values are
 * written to and read from JSON.
 */
public class JsonContext {

  public static final long YEAR_NINETEEN_HUNDRED = 1900L;
  /**
   * Has no zone of its own; the UTC formatter below and getTimestampFormat(ZoneId) attach one,
   * which formatting an Instant needs.
   */
  public static final DateTimeFormatter ISO_8601_WITH_MILLIS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX");
  public static final Format ISO_8601_WITH_MILLIS_FORMATTER =
      ISO_8601_WITH_MILLIS.withZone(ZoneOffset.UTC).toFormat();
  public static final DateTimeFormatter ISO_8601_WITHOUT_MILLIS =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");
  public static final Format ISO_8601_WITHOUT_MILLIS_FORMATTER =
      ISO_8601_WITHOUT_MILLIS.withZone(ZoneOffset.UTC).toFormat();
  /**
   * Length of the "yyyy-MM-dd'T'HH:mm:ss" output for a four-digit year: 4+1+2+1+2+1+2+1+2+1+2 =
   * 19, so the '.' before the milliseconds sits at index 19.
   */
  public static final int DOT_INDEX_IN_ISO_8601_WITH_MILLIS = 19;
  /**
   * Uses X, which prints the zone offset or Z at zero offset, while the UTC formatter below writes
   * a literal 'Z'; in UTC both give the same text.
   */
  public static final DateTimeFormatter ISO_8601_DATE = DateTimeFormatter.ofPattern("yyyy-MM-ddX");
  public static final Format ISO_8601_DATE_FORMATTER =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'Z'").withZone(ZoneOffset.UTC).toFormat();
  private final JsonConstants jsonConstants;
  private final boolean reversible;
  private final boolean annotateIds;
  private final boolean shortcircuitCommonVariants;
  private final int minimumYear;
  private final int maximumYear;
  private final int version;
  private final boolean normalizeTime;
  private final boolean skipNullField;
  private final boolean skipAtNil;
  private final boolean flattenAttributes;
  private final boolean flattenUnion;
  private final boolean ignoreOtherDataWhenNilIsTrue;
  private final boolean flattenVariant;
  private final boolean skipNullArrayElements;
  private final boolean topLevel;
  private final JsonContext topLevelContext;
  private final JsonContext lowerLevelContext;
  private final Optional<TypeJsonEnum> typeJsonEnumOverride;

  public JsonContext() {
    this(new JsonContextBuilder());
  }

  public JsonContext(JsonContextBuilder jsonContextBuilder) {
    this(jsonContextBuilder, null);
  }

  /**
   * A null topLevelContext marks a top-level context. The nested call passes this, which is
   * non-null, so the recursion stops after exactly one lower-level context.
   */
  private JsonContext(JsonContextBuilder jsonContextBuilder, JsonContext topLevelContext) {
    jsonConstants = jsonContextBuilder.getJsonConstants();
    shortcircuitCommonVariants = jsonContextBuilder.isShortcircuitCommonVariants();
    minimumYear = jsonContextBuilder.getMinimumYear();
    maximumYear = jsonContextBuilder.getMaximumYear();
    version = jsonContextBuilder.getVersion();
    normalizeTime = jsonContextBuilder.isNormalizeTime();
    skipNullField = jsonContextBuilder.isSkipNullField();
    flattenAttributes = jsonContextBuilder.isFlattenAttributes();
    ignoreOtherDataWhenNilIsTrue = jsonContextBuilder.isIgnoreOtherDataWhenNilIsTrue();
    flattenVariant = jsonContextBuilder.isFlattenVariant();
    skipNullArrayElements = jsonContextBuilder.isSkipNullArrayElements();
    reversible = jsonContextBuilder.isReversible();
    annotateIds = jsonContextBuilder.isAnnotateIds();
    skipAtNil = jsonContextBuilder.isSkipAtNil();
    flattenUnion = jsonContextBuilder.isFlattenUnion();
    // The builder default is null, which gives Optional.empty().
    typeJsonEnumOverride = Optional.ofNullable(jsonContextBuilder.getTypeJsonEnumOverride());
    topLevel = topLevelContext == null;
    // A top-level context builds its own lower-level counterpart from the same settings
    if (topLevel) {
      this.topLevelContext = this;
      // Built only after every option field of this context is set, and the twin just stores this
      // reference, so it reads nothing from a half-built object.
      lowerLevelContext = new JsonContext(jsonContextBuilder, this);
    } else {
      lowerLevelContext = this;
      this.topLevelContext = topLevelContext;
    }
  }

  public JsonConstants getJsonConstants() {
    return jsonConstants;
  }

  public boolean isTopLevel() {
    return topLevel;
  }

  public JsonContext getTopLevelContext() {
    return topLevelContext;
  }

  public JsonContext getLowerLevelContext() {
    return lowerLevelContext;
  }

  public boolean isNormalizeTime() {
    return normalizeTime;
  }

  public boolean isSkipNullArrayElements() {
    return skipNullArrayElements;
  }

  public boolean isFlattenVariant() {
    return flattenVariant;
  }

  public boolean isFlattenAttributes() {
    return this.flattenAttributes;
  }

  public boolean isFlattenUnion() {
    return flattenUnion;
  }

  public boolean isIgnoreOtherDataWhenNilIsTrue() {
    return this.ignoreOtherDataWhenNilIsTrue;
  }

  public int getVersion() {
    return version;
  }

  @Deprecated
  public boolean isReversible() {
    return reversible;
  }

  public boolean isAnnotateIds() {
    return annotateIds;
  }

  public boolean isShortcircuitCommonVariants() {
    return shortcircuitCommonVariants;
  }

  public boolean isSkipNullField() {
    return skipNullField;
  }

  /**
   * True only when the option is on and the field is absent or null-valued; a null field ends the
   * || before isNull is called.
   */
  public boolean isSkipNullField(Value field) {
    if (!skipNullField) {
      return false;
    }

    return field == null || field.isNull();
  }

  public boolean isSkipAtNil() {
    return this.skipAtNil;
  }

  /**
   * Returns the shared UTC formatter, so output always ends in Z.
   */
  public Format getTimestampFormat() {
    return ISO_8601_WITH_MILLIS_FORMATTER;
  }

  /**
   * Converts the TimeZone to a ZoneId through the environment's PortableDateTimeFormatter, then
   * builds a new Format on each call, unlike the shared UTC one from the no-argument overload.
   */
  public Format getTimestampFormat(TimeZone tz) {
    PortableDateTimeFormatter dateTimeFormatter = EvaluationEnvironment.getPortableDateTimeFormatter();
    return getTimestampFormat(dateTimeFormatter.timeZoneId(tz));
  }

  public Format getTimestampFormat(ZoneId zoneId) {
    return getTimestampDateTimeFormatter().withZone(zoneId).toFormat();
  }

  public DateTimeFormatter getTimestampDateTimeFormatter() {
      return ISO_8601_WITH_MILLIS;
  }

  public DateTimeFormatter getDateDateTimeFormatter() {
    return ISO_8601_DATE;
  }

  public Format getDateFormat() {
    return ISO_8601_DATE_FORMATTER;
  }

  public Format getDateFormat(TimeZone tz) {
    PortableDateTimeFormatter dateTimeFormatter = EvaluationEnvironment.getPortableDateTimeFormatter();
    return getDateFormat(dateTimeFormatter.timeZoneId(tz));
  }

  /**
   * Uses the X pattern, so the text ends with the zone's offset, such as +0530, or with Z at zero
   * offset.
   */
  public Format getDateFormat(ZoneId zoneId) {
    return ISO_8601_DATE.withZone(zoneId).toFormat();
  }

  public int getMinimumYear() {
    return minimumYear;
  }

  public int getMaximumYear() {
    return maximumYear;
  }

  public Optional<TypeJsonEnum> getTypeJsonEnumOverride() {
    return typeJsonEnumOverride;
  }

  /**
   * Both bounds are inclusive. With the builder defaults 1000..9999, 999 fails and 9999 passes.
   * After setAllYearsValid every int year passes, but a long such as 3000000000 is above
   * Integer.MAX_VALUE and fails.
   */
  public boolean isValidYear(long year) {
    return year >= minimumYear && year <= maximumYear;
  }

  /**
   * Builder defaults: four-digit years only, and null fields are skipped.
   */
  public static final JsonContext FLAVOR_PERSISTENT = new JsonContext();

  /**
   * Differs from the defaults in every flag set here except ignoreOtherDataWhenNilIsTrue, which is
   * already true by default; years are limited only by the int range.
   */
  public static final JsonContext FLAVOR_WIRE = new JsonContext(
      new JsonContextBuilder()
          .setFlattenAttributes(true)
          .setShortcircuitCommonVariants(false)
          .setAllYearsValid()
          .setFlattenVariant(true)
          .setIgnoreOtherDataWhenNilIsTrue(true)
          .setSkipNullArrayElements(true)
          .setSkipAtNil(true)
          .setFlattenUnion(true));

}
