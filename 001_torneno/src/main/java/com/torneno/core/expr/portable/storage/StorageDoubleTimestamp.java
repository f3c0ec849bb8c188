/*
 * Stores date-time values as doubles and converts them to and from java.sql.Timestamp for typed
 * values, using DateTimeUtils in both directions. getInstance hands out one shared instance, and
 * StorageDoubleTimestampArray supplies the matching array storage. Writing JSON gives a quoted,
 * formatted timestamp when the double passes Cast.validateKTimeStamp and its year is valid for the
 * JsonContext. Otherwise it gives a plain number, or null. Reading JSON accepts null, numbers, the
 * strings Infinity, -Infinity and NaN, or ISO 8601 text that is parsed to epoch milliseconds.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.PortableDateTimeFormatter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.DateTimeUtils;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;

import java.io.IOException;
import java.io.Writer;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageDoubleTimestamp extends StorageDouble {
  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(StorageDoubleTimestamp.class);

  private static final StorageDoubleTimestamp INSTANCE = new StorageDoubleTimestamp();

  static final Double[] EMPTY_ARRAY = new Double[0];

  /**
   * Every zero-size request returns this array, so empty typed-value arrays are shared rather than
   * newly allocated.
   */
  private static final Timestamp[] EMPTY_TV_ARRAY = new Timestamp[0];

  protected StorageDoubleTimestamp() {}

  public static StorageDoubleTimestamp getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageDoubleTimestampArray getArrayStorage() {
    return StorageDoubleTimestampArray.getInstance();
  }

  @Override
  public Object[] newArrayTypedValueStorage(Type expectedType, int size) {
    return size != 0 ? new Timestamp[size] : EMPTY_TV_ARRAY;
  }

  @Override
  public Timestamp toTypedValueStorage(Type<Double> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    return DateTimeUtils.toJavaTimestamp((Double) storageValue);
  }

  @Override
  public Double fromTypedValueStorage(Type<Double> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    if (typedValueStorage instanceof Timestamp) {
      return DateTimeUtils.toKTimestamp((Timestamp) typedValueStorage);
    }

    // A java.util.Date in place of a Timestamp is converted to a Timestamp and logged as an error
    if (typedValueStorage instanceof Date) {
      Timestamp target = new Timestamp(((Date) typedValueStorage).getTime());
      String receivedClassName = typedValueStorage.getClass().getName();

      LOG.error("Incorrect type (" + receivedClassName + ") for DateTime variable (" + typedValueStorage + "). "
              + "Expected Type: " + Timestamp.class.getName() + ". "
              + "Auto-correcting to \"" + target + "\"");
      return DateTimeUtils.toKTimestamp(target);
    }

    // Any other type is handled as a null timestamp
    return DateTimeUtils.toKTimestamp(null);
  }

  @Override
  public Double fromTypedValueStorageElement(Type<Double> expectedType, Object typedValueStorage) {
    // Works like fromTypedValueStorage, except that a null element is not returned as null; it
    // falls through to toKTimestamp(null).
    if (typedValueStorage instanceof Timestamp) {
      return DateTimeUtils.toKTimestamp((Timestamp) typedValueStorage);
    }
    if (typedValueStorage instanceof Date) {
      Timestamp target = new Timestamp(((Date) typedValueStorage).getTime());
      String receivedClassName = typedValueStorage.getClass().getName();

      LOG.error("Incorrect type (" + receivedClassName + ") for DateTime variable (" + typedValueStorage + "). "
              + "Expected Type: " + Timestamp.class.getName() + ". "
              + "Auto-correcting to \"" + target + "\"");
      return DateTimeUtils.toKTimestamp(target);
    }

    return DateTimeUtils.toKTimestamp(null);
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Double value, Type type) throws IOException {
    // The Type argument is not used; the value is written with the lower-level context taken from
    // the caller's context.
    toJson(jsonContext.getLowerLevelContext(), writer, value);
  }

  public static void toJson(JsonContext jsonContext, Writer writer, Double value) throws IOException {
    if (value == null || value.isNaN()) {
      writer.write("null");
      return;
    }

    double tsDouble = value;
    // A double that fails Cast.validateKTimeStamp is written as a plain number by StorageDouble,
    // with no date formatting.
    if (!Cast.validateKTimeStamp(tsDouble)) {
      StorageDouble.toJson(writer, value);
      return;
    }
    // Timestamp.getYear counts from 1900, so a date in 2021 gives 121, and the check below adds
    // 1900 back to get 2021.
    Timestamp ts = DateTimeUtils.toJavaUnroundedTimestamp(tsDouble);

    // Years outside the context's valid range are written as plain numbers
    if (!jsonContext.isValidYear(ts.getYear() + 1900L)) {
      StorageDouble.toJson(writer, value);
      return;
    }

    PortableDateTimeFormatter dateTimeFormatter = EvaluationEnvironment.getPortableDateTimeFormatter();

    writer.write('\"');
    // The pattern comes from the context and the formatting from the environment's
    // PortableDateTimeFormatter.
    writer.write(dateTimeFormatter.formatInstantTimestamp(jsonContext.getTimestampFormat(), ts));
    writer.write('\"');
  }

  @Override
  public Double fromJson(Type type, JsonReader reader) {
    Object jsonToken = reader.next();
    if (JsonReader.NULL.equals(jsonToken)) {
      return null;
    }

    if (jsonToken instanceof Number) {
      return ((Number) jsonToken).doubleValue();
    }

    // Any token that is neither JSON null nor a Number is cast to String, so a token of another
    // type throws ClassCastException.
    String string = (String) jsonToken;
    if (string == null) {
      return null;
    }
    return doubleTimestampFromJsonString(string);
  }

  static long longMsFromJsonString(String string) {
    // The parser is chosen by whether a '.' follows the seconds. In 2020-01-02T03:04:05.678 the
    // first 19 characters end at the seconds and index 19 is '.', so the millisecond pattern is
    // used.
    boolean millisPresent = string.length() > 19 && string.charAt(19) == '.';
    DateTimeFormatter dateTimeFormatter = millisPresent
        ? JsonContext.ISO_8601_WITH_MILLIS
        : JsonContext.ISO_8601_WITHOUT_MILLIS;
    // Text that does not match the chosen pattern makes parse throw DateTimeParseException, which
    // propagates out through fromJson.
    Instant instant = dateTimeFormatter.parse(string, ZonedDateTime::from).toInstant();
    return instant.toEpochMilli();

  }

  static double doubleTimestampFromJsonString(String string) {
    // Non-finite values are matched by exact, case-sensitive text before any date parsing is
    // tried.
    if ("Infinity".equals(string)) {
      return Double.POSITIVE_INFINITY;
    }

    if ("-Infinity".equals(string)) {
      return Double.NEGATIVE_INFINITY;
    }

    if ("NaN".equals(string)) {
      return Double.NaN;
    }

    return DateTimeUtils.toKTimestamp(longMsFromJsonString(string));
  }
}
